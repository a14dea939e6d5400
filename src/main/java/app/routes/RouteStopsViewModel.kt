/*
 * Loads a route's stop polyline and stop schedules through Retrofit callbacks, and polls live
 * departures for one bus, exposing each as LiveData. The route and the optional schedule are read
 * from the saved state at construction. Stops and schedules are fetched the first time their
 * LiveData is read. Each fetch toggles its own loading flag, and busy combines the two flags. Any
 * failure sets the shared error flag, which stays set until clearError resets it.
 */
package app.routes

import android.app.Application
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.toLiveData
import app.transit.Coordinates
import app.transit.Route
import app.transit.RouteStop
import app.transit.Schedule
import api.TransitApi
import departures.Departure
import com.google.android.gms.maps.model.PolylineOptions
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.schedulers.Schedulers
import com.google.android.gms.maps.model.LatLng
import java.util.concurrent.TimeUnit
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RouteStopsViewModel(application: Application, state: SavedStateHandle
) : AndroidViewModel(application) {

    /**
     * This must be lazy: property initializers run in order, so an eager initializer here would
     * run before loadingStops and loadingSchedules are assigned and would register null sources.
     */
    private val busy by lazy {
        MediatorLiveData<Boolean>().apply {
            val observer = Observer<Boolean> {
                // Recomputed from both flags whenever either one changes. It is true while either
                // fetch is running; for example, when stops finish but schedules are still
                // loading, it stays true.
                setValue(loadingStops.value == true || loadingSchedules.value == true)
            }
            addSource(loadingStops, observer)
            addSource(loadingSchedules, observer)
        }
    }

    private val loadingStops = MutableLiveData<Boolean>(false)
    private val loadingSchedules = MutableLiveData<Boolean>(false)
    private val error = MutableLiveData<Boolean>(false)
    /**
     * The first read of stops or stopsLine starts the fetch. Because that fetch calls setValue,
     * the first read must happen on the main thread. The response callback reads stopsLine again,
     * which works only because the callback arrives after this initializer has returned.
     */
    private val stopsLine: MutableLiveData<PolylineOptions> by lazy {
        MutableLiveData<PolylineOptions>().also {
            fetchStops()
        }
    }
    val stops: LiveData<PolylineOptions> get() = stopsLine

    /**
     * A missing route_arg throws during construction; schedule_arg may be absent.
     */
    val route: Route = state.get<Route>("route_arg")!!
    val schedule: Schedule? = state.get<Schedule>("schedule_arg")
    private val schedulesLive: MutableLiveData<ArrayList<RouteStop>> by lazy {
        MutableLiveData<ArrayList<RouteStop>>().also {
            fetchSchedules()
        }
    }
    val schedules: LiveData<ArrayList<RouteStop>> get() = schedulesLive
    /**
     * The chain retries by resubscribing up to 5 times. After that, an error ends it as an empty
     * stream, and repeated identical departures are dropped. toLiveData subscribes only while the
     * LiveData is observed.
     */
    val departures: LiveData<Departure> by lazy {
         buildDepartures(schedule).retry(5)
            .onErrorResumeWith(Flowable.empty())
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .toLiveData()
    }

    val isBusy: LiveData<Boolean> get() = busy

    val hasError: LiveData<Boolean> get() = error


    /**
     * Like fetchStops, this runs from a lazy initializer and sets loadingSchedules before the
     * request is queued, so busy turns true at once.
     */
    private fun fetchSchedules() {
        loadingSchedules.setValue(true)
        val callback = object : Callback<List<RouteStop>> {
            override fun onFailure(call: Call<List<RouteStop>>, t: Throwable) {
                error.setValue(true)
                loadingSchedules.setValue(false)
            }

            override fun onResponse(
                call: Call<List<RouteStop>>,
                response: Response<List<RouteStop>>
            ) {
                // An unsuccessful HTTP response has a null body, so it clears the loading flag
                // without setting either schedules or error.
                response.body()?.also {
                    schedulesLive.setValue(ArrayList(it))
                }
                loadingSchedules.setValue(false)
            }
        }
        with(TransitApi.getService()) {
            val route = route.variant.toString()
            (if (schedule != null) {
                getSchedules(route, schedule.frequency, schedule.dayType)
            } else {
                getSchedules(route)
            }).enqueue(callback)
        }
    }

    private fun buildDepartures(schedule: Schedule?): Flowable<Departure> {
        // Departures are polled only when a schedule with a busId exists; otherwise the stream
        // completes at once.
        schedule?.busId?.let {
            return createDepartureFlow(it, schedule.stop)
        }
        return Flowable.empty()
    }

    /**
     * The first tick fires immediately and later ticks come every 5 seconds. With maxConcurrency
     * 1, only one departures request is subscribed at a time.
     */
    private fun createDepartureFlow(busId: Int, stopId: Int): Flowable<Departure> = Flowable
        .interval(0, 5, TimeUnit.SECONDS)
        .subscribeOn(Schedulers.io())
        .flatMap({
            TransitApi.getDepartureService().getDepartures(stopId)
        }, false, 1)
        .flatMapIterable {
            // Picks the first active departure for busId; if none matches, the poll yields
            // nothing and the next one looks again.
            listOfNotNull(it.firstOrNull { departure ->
                departure.isActive && departure.busId == busId
            })
        }

    private fun fetchStops() {
        loadingStops.setValue(true)
        TransitApi.getService()
            .getStops(route.variant.toString())
            .enqueue(object : Callback<List<Coordinates>> {
            override fun onFailure(call: Call<List<Coordinates>>, t: Throwable) {
                error.setValue(true)
                loadingStops.setValue(false)
            }

            override fun onResponse(
                call: Call<List<Coordinates>>,
                response: Response<List<Coordinates>>
            ) {
                // A null body leaves the polyline unset. Otherwise each coordinate becomes a
                // LatLng, drawn in order as a 5-pixel line in the route colour.
                response.body()?.also {
                    stopsLine
                        .setValue(
                            PolylineOptions()
                                .color(
                                    ContextCompat.getColor(
                                        getApplication<Application>(),
                                        R.color.line
                                    )
                                )
                                .width(5f)
                                .addAll(it.map { coordinates ->
                                    LatLng(coordinates.latitude, coordinates.longitude)
                                })
                        )
                }
                loadingStops.setValue(false)
            }
        })
    }

    /**
     * Resets the shared error flag only; it does not repeat a failed fetch.
     */
    fun clearError() = error.setValue(false)
}
