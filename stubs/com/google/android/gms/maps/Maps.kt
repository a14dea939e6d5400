/*
 * Stand-in for the Google Maps SDK (com.google.android.gms.maps). The served library draws only
 * through the Google Play services app, which no machine here has, so this plain replacement
 * keeps the members the app calls: the camera and its visible region, markers and lines. Its view
 * shows each marker as a plain view with the marker's title at its place; a click on that view
 * fires the info-window listener with the marker.
 */
package com.google.android.gms.maps

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}

/** Calls back with its map once its view exists. */
open class SupportMapFragment : Fragment() {
    private var map: GoogleMap? = null
    private val callbacks = mutableListOf<OnMapReadyCallback>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        MapView(requireContext()).also { map = it.map }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        callbacks.toList().also { callbacks.clear() }.forEach { it.onMapReady(map!!) }
    }

    fun getMapAsync(callback: OnMapReadyCallback) {
        val ready = map
        if (ready != null && view != null) callback.onMapReady(ready) else callbacks += callback
    }
}

/** The map's view: markers as labelled views, lines drawn; a new size is a camera change. */
class MapView(context: Context) : FrameLayout(context) {
    val map = GoogleMap(this)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        setWillNotDraw(false)
        setBackgroundColor(Color.rgb(232, 236, 226))
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        post { map.cameraMoved() }
    }

    internal fun addMarkerView(marker: Marker) {
        val label = TextView(context)
        label.text = marker.title
        label.setBackgroundColor(Color.HSVToColor(floatArrayOf(marker.hue, 0.6f, 1f)))
        label.setTextColor(Color.BLACK)
        label.tag = marker
        label.setOnClickListener { map.infoWindowClickListener?.onInfoWindowClick(marker) }
        addView(label, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        placeMarkers()
    }

    internal fun placeMarkers() {
        for (i in 0 until childCount) {
            val label = getChildAt(i)
            val point = map.projection.toScreenLocation((label.tag as Marker).position)
            label.translationX = point.x.toFloat()
            label.translationY = point.y.toFloat()
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for (line in map.polylines) {
            paint.color = line.options.color
            paint.strokeWidth = line.options.width * resources.displayMetrics.density
            line.options.points.map { map.projection.toScreenLocation(it) }.zipWithNext { a, b ->
                canvas.drawLine(a.x.toFloat(), a.y.toFloat(), b.x.toFloat(), b.y.toFloat(), paint)
            }
        }
    }
}

class GoogleMap internal constructor(private val view: MapView) {
    fun interface OnInfoWindowClickListener {
        fun onInfoWindowClick(marker: Marker)
    }

    fun interface OnCameraIdleListener {
        fun onCameraIdle()
    }

    val uiSettings = UiSettings()
    /**
     * A plain flag here; the real GoogleMap throws a SecurityException when the location layer is
     * enabled without location permission.
     */
    var isMyLocationEnabled = false
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 2f, 0f, 0f)
        private set
    internal var infoWindowClickListener: OnInfoWindowClickListener? = null
    private var cameraIdleListener: OnCameraIdleListener? = null
    val polylines = mutableListOf<Polyline>()

    val projection: Projection get() = Projection(cameraPosition, view)

    fun addMarker(options: MarkerOptions): Marker? = Marker(options, view).also { view.addMarkerView(it) }

    fun addPolyline(options: PolylineOptions): Polyline =
        Polyline(options).also { polylines += it; view.invalidate() }

    fun clear() {
        view.removeAllViews()
        polylines.clear()
        view.invalidate()
    }

    fun setOnInfoWindowClickListener(listener: OnInfoWindowClickListener?) {
        infoWindowClickListener = listener
    }

    fun setOnCameraIdleListener(listener: OnCameraIdleListener?) {
        cameraIdleListener = listener
    }

    /**
     * Ignores the style and always reports success; the real map applies it and returns false when
     * the style cannot be parsed.
     */
    fun setMapStyle(style: MapStyleOptions?): Boolean = true

    /**
     * Does nothing, so the projection and visible region never allow for padding as they do on the
     * real map.
     */
    fun setPadding(left: Int, top: Int, right: Int, bottom: Int) = Unit

    /** Moves at once; the camera is idle right after. */
    fun moveCamera(update: CameraUpdate) {
        cameraPosition = update.move(cameraPosition)
        cameraMoved()
    }

    internal fun cameraMoved() {
        view.placeMarkers()
        cameraIdleListener?.onCameraIdle()
    }
}

class UiSettings {
    var isMapToolbarEnabled = true
    var isMyLocationButtonEnabled = false
}

class CameraUpdate internal constructor(internal val move: (CameraPosition) -> CameraPosition)

object CameraUpdateFactory {
    @JvmStatic
    fun newCameraPosition(position: CameraPosition) = CameraUpdate { position }

    @JvmStatic
    fun newLatLngZoom(target: LatLng, zoom: Float) = CameraUpdate { CameraPosition(target, zoom, it.tilt, it.bearing) }
}

/**
 * Holds only the bounds; the real VisibleRegion also carries the corner points nearLeft,
 * nearRight, farLeft and farRight.
 */
class VisibleRegion(val latLngBounds: LatLngBounds)

/** Web Mercator, with the world 256 dp wide at zoom 0, centred on the camera's target. */
class Projection internal constructor(private val camera: CameraPosition, private val view: View) {
    private val density = view.resources.displayMetrics.density
    private val world = 256.0 * 2.0.pow(camera.zoom.toDouble()) * density

    private fun y(latitude: Double) = ln(tan(PI / 4 + Math.toRadians(latitude) / 2))

    private fun latitude(y: Double) = Math.toDegrees(2 * atan(exp(y)) - PI / 2)

    val visibleRegion: VisibleRegion
        get() {
            val halfWidth = view.width / 2.0 / world * 360
            val halfHeight = view.height / 2.0 / world * 2 * PI
            val centre = y(camera.target.latitude)
            return VisibleRegion(
                LatLngBounds(
                    LatLng(latitude(centre - halfHeight), camera.target.longitude - halfWidth),
                    LatLng(latitude(centre + halfHeight), camera.target.longitude + halfWidth)
                )
            )
        }

    /**
     * Ignores the camera's tilt and bearing, which the real projection applies, so north is always
     * up here.
     */
    fun toScreenLocation(location: LatLng): Point = Point(
        (view.width / 2.0 + (location.longitude - camera.target.longitude) / 360 * world).toInt(),
        (view.height / 2.0 - (y(location.latitude) - y(camera.target.latitude)) / (2 * PI) * world).toInt()
    )
}
