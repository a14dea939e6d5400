/*
 * Wraps the "prefs" SharedPreferences file: a map-mode flag that defaults to off, and the camera
 * target and zoom. The latitude and longitude are stored as strings, because SharedPreferences has
 * no double type, and the zoom is stored as a float. Reading falls back to CENTRE and zoom 15 for
 * any key that is missing.
 */
package prefs

import android.content.Context
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng

/**
 * The user's settings: map mode and the camera position the map was left at.
 */
class Prefs(context: Context) {
    private val preferences = context.getSharedPreferences("prefs", Context.MODE_PRIVATE)

    fun isMapModeEnabled(): Boolean = preferences.getBoolean(MAP_MODE, false)

    fun setMapModeEnabled(enabled: Boolean) = preferences.edit().putBoolean(MAP_MODE, enabled).apply()

    fun saveCameraPosition(position: CameraPosition) {
        // apply() writes in the background, so a read made right after this sees the new values in
        // memory.
        preferences.edit()
            .putString(LATITUDE, position.target.latitude.toString())
            .putString(LONGITUDE, position.target.longitude.toString())
            .putFloat(ZOOM, position.zoom)
            .apply()
    }

    /** The saved camera position; at first, the city centre at zoom 15. */
    fun getSavedCameraPosition(): CameraPosition {
        // Each coordinate falls back on its own, so a stored latitude can pair with the default
        // longitude.
        val latitude = preferences.getString(LATITUDE, null)?.toDouble() ?: CENTRE.latitude
        val longitude = preferences.getString(LONGITUDE, null)?.toDouble() ?: CENTRE.longitude
        // Tilt and bearing are not saved and always come back as 0.
        return CameraPosition(LatLng(latitude, longitude), preferences.getFloat(ZOOM, 15f), 0f, 0f)
    }

    private companion object {
        const val MAP_MODE = "map_mode"
        const val LATITUDE = "camera_latitude"
        const val LONGITUDE = "camera_longitude"
        const val ZOOM = "camera_zoom"
        val CENTRE = LatLng(-34.9058, -56.1913)
    }
}
