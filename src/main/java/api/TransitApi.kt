package api

import android.location.Location
import android.os.Handler
import android.os.Looper
import app.transit.Coordinates
import app.transit.RouteStop
import app.transit.Schedule
import app.transit.StopRecord
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import departures.Departure
import io.reactivex.rxjava3.core.Flowable
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The city's bus API. Its address is the system property `transit.api.url`, by default the
 * stand-in server on this machine.
 */
object TransitApi {
    /**
     * Calls return Retrofit Call objects, and the caller chooses execute or enqueue.
     */
    interface Service {
        /** The variant's stops in route order. */
        @GET("variants/{variant}/stops")
        fun getStops(@Path("variant") variant: String): Call<List<Coordinates>>

        /** The variant's stops in route order, without times. */
        @GET("variants/{variant}/schedules")
        fun getSchedules(@Path("variant") variant: String): Call<List<RouteStop>>

        /** The time the trip that starts at [frequency] (HHMM) passes each of the variant's stops. */
        @GET("variants/{variant}/schedules")
        fun getSchedules(
            @Path("variant") variant: String,
            @Query("frequency") frequency: Int,
            @Query("dayType") dayType: Int
        ): Call<List<RouteStop>>

        /**
         * Every stop the API knows. StopDatabase downloads and stores these while its table is
         * empty.
         */
        @GET("stops")
        fun getAllStops(): Call<List<StopRecord>>

        /** The stop's next trips from [time] (HHMM) on [dayType]. */
        @GET("stops/{stop}/schedules")
        fun getStopSchedules(
            @Path("stop") stop: Int,
            @Query("time") time: String,
            @Query("dayType") dayType: Int
        ): Call<List<Schedule>>
    }

    /**
     * The Flowable comes through the RxJava3 call adapter that retrofit() registers.
     */
    interface DepartureService {
        /** The buses on the road now that will still pass [stop]. */
        @GET("stops/{stop}/departures")
        fun getDepartures(@Path("stop") stop: Int): Flowable<List<Departure>>
    }

    /**
     * The property is read on every call, so a change affects only Retrofits built afterwards.
     */
    fun baseUrl(): String = System.getProperty("transit.api.url", "http://127.0.0.1:8089/")

    /** A schedule's bus location comes as its latitude and longitude. */
    private val gson = GsonBuilder()
        .registerTypeAdapter(Location::class.java, JsonDeserializer { json, _, _ ->
            Location("api").apply {
                // A missing latitude or longitude field leaves a null here, and reading it throws,
                // which fails the whole response.
                latitude = json.asJsonObject["latitude"].asDouble
                longitude = json.asJsonObject["longitude"].asDouble
            }
        })
        .create()

    /** Callbacks are delivered on the main thread, as the view models' LiveData needs. */
    internal fun retrofit(): Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl())
        .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
        .addConverterFactory(GsonConverterFactory.create(gson))
        .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
        .build()

    /**
     * Each call builds a fresh Retrofit and service, picking up the current base URL.
     */
    fun getService(): Service = retrofit().create(Service::class.java)

    /**
     * As with getService, a new Retrofit is built per call.
     */
    fun getDepartureService(): DepartureService = retrofit().create(DepartureService::class.java)
}
