/*
 * Stand-in for the Google Maps SDK's model classes (com.google.android.gms.maps.model), with only
 * the members the app calls; see ../Maps.kt.
 */
package com.google.android.gms.maps.model

import android.content.Context
import com.google.android.gms.maps.MapView

/**
 * Stores the values as given, whereas the real LatLng clamps latitude to -90..90 and wraps
 * longitude into -180..180.
 */
data class LatLng(val latitude: Double, val longitude: Double)

/**
 * No check here; the real LatLngBounds throws when the southwest latitude is north of the
 * northeast one.
 */
class LatLngBounds(val southwest: LatLng, val northeast: LatLng)

class CameraPosition(val target: LatLng, val zoom: Float, val tilt: Float, val bearing: Float) {
    class Builder(private val source: CameraPosition) {
        fun build() = CameraPosition(source.target, source.zoom, source.tilt, source.bearing)
    }
}

class MapStyleOptions(val json: String) {
    companion object {
        @JvmStatic
        fun loadRawResourceStyle(context: Context, resourceId: Int) =
            MapStyleOptions(context.resources.openRawResource(resourceId).bufferedReader().use { it.readText() })
    }
}

class BitmapDescriptor internal constructor(internal val hue: Float)

object BitmapDescriptorFactory {
    const val HUE_RED = 0f
    const val HUE_YELLOW = 60f
    const val HUE_AZURE = 210f

    @JvmStatic
    fun defaultMarker(hue: Float) = BitmapDescriptor(hue)
}

class MarkerOptions {
    var position = LatLng(0.0, 0.0)
        private set
    var title: String? = null
        private set
    var snippet: String? = null
        private set
    var icon = BitmapDescriptor(BitmapDescriptorFactory.HUE_RED)
        private set

    fun position(position: LatLng) = apply { this.position = position }
    fun title(title: String?) = apply { this.title = title }
    fun snippet(snippet: String?) = apply { this.snippet = snippet }
    fun icon(icon: BitmapDescriptor) = apply { this.icon = icon }
}

class Marker internal constructor(options: MarkerOptions, private val view: MapView) {
    val title = options.title
    val snippet = options.snippet
    internal val hue = options.icon.hue
    var tag: Any? = null
    var position = options.position
        set(value) {
            field = value
            view.placeMarkers()
        }
}

class PolylineOptions {
    val points = mutableListOf<LatLng>()
    var color = 0xFF000000.toInt()
        private set
    var width = 10f
        private set

    fun color(color: Int) = apply { this.color = color }
    fun width(width: Float) = apply { this.width = width }
    fun addAll(points: Iterable<LatLng>) = apply { this.points += points }
}

class Polyline internal constructor(val options: PolylineOptions)
