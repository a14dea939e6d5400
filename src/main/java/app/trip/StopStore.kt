/*
 * Abstract store of StopModel entries with lookups by index, stop name and route, and lat/long
 * bounds, plus LiveData per index. replaceStops takes the snapshot before setStops, so
 * restoreStops receives the stops that were replaced rather than the new ones.
 */
package app.trip

import app.transit.StopModel
import androidx.lifecycle.LiveData

abstract class StopStore {

    abstract fun size(): Int

    abstract fun getStops(): List<StopModel>

    abstract fun snapshotStops(): List<StopModel>

    abstract fun getStop(index: Int): StopModel?

    abstract fun getStopLiveData(index: Int): LiveData<StopModel?>

    abstract fun getStopsInBounds(
        latitudeMin: Double, longitudeMin: Double,
        latitudeMax: Double, longitudeMax: Double
    ): List<StopModel>

    abstract fun setStops(model: List<StopModel>)

    /**
     * Replaces the stored stops, then hands the stops stored before to [restoreStops].
     */
    open fun replaceStops(stops: List<StopModel>) {
        val previous = snapshotStops()
        size()
        setStops(stops)
        restoreStops(previous)
    }

    abstract fun indexOfStopName(name: String, routeId: String): Int

    abstract fun indexOfStop(stop: String, onlyFirst: Boolean): Int

    abstract fun restoreStops(snapshot: List<StopModel>)

}
