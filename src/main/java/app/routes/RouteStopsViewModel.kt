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
import mapmodel.LineOptions
import rx.Stream
import rxandroid.MainThreadSchedulers
import rxschedulers.BackgroundSchedulers
import com.google.android.gms.maps.model.LatLng
import java.util.concurrent.TimeUnit
import http.ApiCall
import http.ApiCallback
import http.ApiResponse

class RouteStopsViewModel(application: Application, state: SavedStateHandle
) : AndroidViewModel(application) {

    /**
     * Lazy is required because both sources are declared below and would still be null if this ran
     * during construction. The observer reads both flags when either changes, so one request
     * finishing cannot hide the other.
     */
    private val busy by lazy {
        MediatorLiveData<Boolean>().apply {
            val observer = Observer<Boolean> {
                o(loadingStops.value == true || loadingSchedules.value == true)
            }
            addSource(loadingStops, observer)
            addSource(loadingSchedules, observer)
        }
    }

    private val loadingStops = MutableLiveData<Boolean>(false)
    private val loadingSchedules = MutableLiveData<Boolean>(false)
    private val error = MutableLiveData<Boolean>(false)
    /**
     * The fetch starts on the first access to stops, not at construction; later accesses reuse
     * this LiveData without fetching again.
     */
    private val stopsLine: MutableLiveData<LineOptions> by lazy {
        MutableLiveData<LineOptions>().also {
            fetchStops()
        }
    }
    val stops: LiveData<LineOptions> get() = stopsLine

    /**
     * The route_arg cast to non-null throws during construction if the key is missing;
     * schedule_arg may be absent.
     */
    val route: Route = state.e("route_arg") as Route
    val schedule: Schedule? = state.e("schedule_arg") as Schedule?
    private val schedulesLive: MutableLiveData<ArrayList<RouteStop>> by lazy {
        MutableLiveData<ArrayList<RouteStop>>().also {
            fetchSchedules()
        }
    }
    val schedules: LiveData<ArrayList<RouteStop>> get() = schedulesLive
    val departures: LiveData<Departure> by lazy {
         // After an error the stream is retried up to 5 times, then completes empty instead of
         // failing; repeated equal departures are dropped.
         buildDepartures(schedule).retry(5)
            .onErrorResumeNext(Stream.empty())
            .distinctUntilChanged()
            .observeOn(MainThreadSchedulers.mainThread())
            .subscribeOn(BackgroundSchedulers.io())
            .toLiveData()
    }

    val isBusy: LiveData<Boolean> get() = busy

    val hasError: LiveData<Boolean> get() = error


    /**
     * Both callbacks end by passing false to loadingSchedules; a null body leaves schedulesLive
     * untouched.
     */
    private fun fetchSchedules() {
        loadingSchedules.o(true)
        val callback = object : ApiCallback<List<RouteStop>> {
            override fun onFailure(call: ApiCall<List<RouteStop>>, t: Throwable) {
                error.o(true)
                loadingSchedules.o(false)
            }

            override fun onResponse(
                call: ApiCall<List<RouteStop>>,
                response: ApiResponse<List<RouteStop>>
            ) {
                response.body()?.also {
                    schedulesLive.o(ArrayList(it))
                }
                loadingSchedules.o(false)
            }
        }
        with(TransitApi.getService()) {
            val route = route.getVariant().toString()
            (if (schedule != null) {
                getSchedules(route, schedule.getFrequency(), schedule.getDayType())
            } else {
                getSchedules(route)
            }).enqueue(callback)
        }
    }

    private fun buildDepartures(schedule: Schedule?): Stream<Departure> {
        // Departures are polled only when a schedule with a bus id exists; otherwise the stream is
        // empty.
        schedule?.getBusId()?.let {
            if (schedule != null) {
                return createDepartureFlow(it, schedule.getStop())
            }
        }
        return Stream.empty()
    }

    /**
     * The first poll runs at once and then every 5 seconds (0 s, 5 s, 10 s).
     */
    private fun createDepartureFlow(busId: Int, stopId: Int): Stream<Departure> = Stream
        .interval(0, 5, TimeUnit.SECONDS)
        .subscribeOn(BackgroundSchedulers.io())
        .flatMap({
            TransitApi.getDepartureService().getDepartures(stopId)
        }, false, 1)
        .map {
            // Picks the first active departure for busId; if none matches, firstOrNull yields
            // null.
            it.firstOrNull { departure ->
                departure.isActive() && departure.getBusId() == busId
            }
        }

    private fun fetchStops() {
        loadingStops.o(true)
        TransitApi.getService()
            .getStops(route.getVariant().toString())
            .enqueue(object : ApiCallback<List<Coordinates>> {
            override fun onFailure(call: ApiCall<List<Coordinates>>, t: Throwable) {
                error.o(true)
                loadingStops.o(false)
            }

            override fun onResponse(
                call: ApiCall<List<Coordinates>>,
                response: ApiResponse<List<Coordinates>>
            ) {
                // Stops are joined in response order into one line 5 wide; a null body leaves
                // stops untouched, but the loading flag still gets false.
                response.body()?.also {
                    stopsLine
                        .o(
                            LineOptions()
                                .color(
                                    ContextCompat.c(
                                        getApplication<Application>(),
                                        R.color.line
                                    )
                                )
                                .width(5f)
                                .addAll(it.map { coordinates ->
                                    LatLng(coordinates.getLatitude(), coordinates.getLongitude())
                                })
                        )
                }
                loadingStops.o(false)
            }
        })
    }

    fun clearError() = error.o(false)
}
