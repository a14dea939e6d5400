/*
 * Holds the stop screen's state for one stop code. It reads the stop from StopDatabase and fetches
 * that stop's schedules from TransitApi for the chosen DepartureTime. Each load first sets
 * refreshing, then fills schedules and the distinct lines when the response has a body, and clears
 * refreshing on success or failure. Loads run at creation, on setTimeInfo and on refresh; only a
 * pulled refresh that succeeds sets updated, which the screen clears with resetUpdated.
 */
package app.routes

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import api.TransitApi
import app.transit.DepartureTime
import app.transit.Schedule
import app.transit.StopModel
import com.dorviro.nextbusmvd.db.StopDatabase
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The stop screen's state: the stop (the Int extra CODE), the chosen departure time and the
 * stop's schedules for that time.
 */
class StopViewModel(application: Application, state: SavedStateHandle) : AndroidViewModel(application) {
    /**
     * The !! throws when the saved state has no CODE entry, so the screen must be started with
     * that extra.
     */
    private val code: Int = state.get<Int>("CODE")!!
    /**
     * This reads the local table, and StopDatabase starts a background download of all stops when
     * that table is empty.
     */
    private val stop = MutableLiveData<StopModel?>(StopDatabase.stop(application, code))
    private val refreshing = MutableLiveData(false)
    private val updated = MutableLiveData(false)
    /**
     * Starting with a DepartureTime means timeInfo() can use !! without failing.
     */
    private val timeInfo = MutableLiveData(DepartureTime())
    private val schedules = MutableLiveData<List<Schedule>>()
    private val lines = MutableLiveData<List<String>>()

    init {
        load(false)
    }

    fun stop(): LiveData<StopModel?> = stop

    fun toggleFavorite() {
        // Does nothing when the code is not in the local table.
        val current = stop.value ?: return
        StopDatabase.setFavorite(getApplication(), code, !current.isFavorite)
        // The stop is read back from the database, so the LiveData shows the stored flag rather
        // than an assumed one.
        stop.value = StopDatabase.stop(getApplication(), code)
    }

    /** Reloads the schedules as a pull asks; success sets [updated]. */
    fun refresh() = load(true)

    fun refreshing(): LiveData<Boolean> = refreshing

    fun updated(): LiveData<Boolean> = updated

    fun resetUpdated() {
        updated.value = false
    }

    fun timeInfo(): DepartureTime = timeInfo.value!!

    fun setTimeInfo(time: DepartureTime) {
        // The time is set before load, because load reads it through timeInfo().
        timeInfo.value = time
        load(false)
    }

    fun timeInfoUpdates(): LiveData<DepartureTime> = timeInfo

    /** The lines in the loaded schedules. */
    fun lines(): LiveData<List<String>> = lines

    fun schedules(): LiveData<List<Schedule>> = schedules

    private fun load(pulled: Boolean) {
        refreshing.value = true
        val time = timeInfo()
        // Retrofit posts these callbacks to the main looper (see TransitApi.retrofit), which is
        // why they can assign .value directly. Calls in flight are not cancelled, so with two
        // loads running the last response sets the lists and the first one to finish clears
        // refreshing.
        TransitApi.getService().getStopSchedules(code, time.formatCompact(), time.labelIndex)
            .enqueue(object : Callback<List<Schedule>> {
                override fun onResponse(call: Call<List<Schedule>>, response: Response<List<Schedule>>) {
                    response.body()?.let {
                        schedules.value = it
                        lines.value = it.map(Schedule::line).distinct()
                        if (pulled) updated.value = true
                    }
                    refreshing.value = false
                }

                override fun onFailure(call: Call<List<Schedule>>, t: Throwable) {
                    refreshing.value = false
                }
            })
    }
}
