/*
 * Shows transit stops as map markers read from StopDatabase, either every stop in map mode or only
 * those inside the visible bounds, and opens StopActivity for a tapped info window. The map
 * arrives asynchronously in onMapReady, and until then loads are skipped. shownStopCodes mirrors
 * the markers on the map so repeated camera-idle loads add only new stops, which is why
 * clearMarkers clears both. Between onStart and onStop a receiver reloads markers on
 * STOPS_REFRESHED, and the camera is saved on stop and restored when the map is ready.
 */
package com.dorviro.nextbusmvd

import config.AppConfig
import markers.MarkerFactory
import prefs.Prefs
import features.Features
import utils.Device
import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.material.snackbar.Snackbar
import com.dorviro.nextbusmvd.db.StopDatabase

class MapFragment : SupportMapFragment(), OnMapReadyCallback {

    private var map: GoogleMap? = null
    /**
     * Holds the zoom from the previous check, so the hide message fires once per zoom change:
     * idling at 14, panning and idling at 14 again clears nothing.
     */
    private var lastZoom = 0f
    private val shownStopCodes = mutableSetOf<Int>()

    private val stopsRefreshReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            clearMarkers()
            loadStopsInView()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getMapAsync(this)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap

        googleMap.setOnInfoWindowClickListener { marker ->
            startActivity(Intent(activity, StopActivity::class.java).apply {
                // The tag is the stop code stored by loadStopsInView.
                putExtra("CODE", marker.tag as Int)
            })
        }
        googleMap.uiSettings.isMapToolbarEnabled = false
        googleMap.setOnCameraIdleListener { loadStopsInView() }

        googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(requireActivity(), R.raw.map_style))
        // Top padding covers the status bar plus 150 px, and bottom padding covers the banner ad
        // so map controls stay uncovered.
        googleMap.setPadding(0, Device.statusBarHeight(requireContext()) + 150, 0, adHeight)
        val source = Prefs(requireActivity()).getSavedCameraPosition()
        val builder = CameraPosition.Builder(source)

        // Without permission a request is made, and my-location is turned on later in
        // onRequestPermissionsResult.
        if (ensureLocationPermission()) {
            googleMap.uiSettings.isMyLocationButtonEnabled = true
            googleMap.isMyLocationEnabled = true
        }
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(builder.build()))
        loadStopsInView()
    }

    private val adHeight: Int
        get() {
            if (Features.adsAllowed() && AppConfig.ENABLE_ADS) {
                // 50 dp in pixels, e.g. 150 px at density 3.0.
                val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, resources.displayMetrics)
                return px.toInt()
            }
            return 0
        }

    private fun ensureLocationPermission(): Boolean {
        val hasPermission = Device.hasLocationPermission(requireContext())
        if (!hasPermission) {
            // Request code 1 is matched in onRequestPermissionsResult.
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1)
        }
        return hasPermission
    }

    private fun clearMarkers() {
        shownStopCodes.clear()
        map?.clear()
    }

    private fun loadStopsInView() {
        val map = this.map ?: return
        // Skipped when detached or zoomed out too far.
        if (context == null || isZoomedOutTooFar(map.cameraPosition)) {
            return
        }
        val stops = if (Prefs(requireContext()).isMapModeEnabled()) {
            StopDatabase.allStops(requireContext())
        } else {
            val bounds = map.projection.visibleRegion.latLngBounds
            StopDatabase.stopsInBounds(requireContext(), bounds.southwest, bounds.northeast)
        }
        // Stops that already have a marker are skipped. The code is recorded even if addMarker
        // returns null.
        for (stop in stops.asSequence().filter { !shownStopCodes.contains(it.code) }) {
            val position = LatLng(stop.latitude, stop.longitude)
            val marker = map.addMarker(MarkerFactory.create(position, stop.streetName, stop.streetNumber, stop.isFavorite))
            marker?.tag = stop.code
            shownStopCodes.add(stop.code)
        }
    }

    private fun isZoomedOutTooFar(prevCamera: CameraPosition): Boolean {
        // Below zoom 15 markers are hidden unless map mode is on, e.g. zoom 14.5 without map mode
        // clears the markers and returns true.
        val tooFar = prevCamera.zoom < 15 && !Prefs(requireActivity()).isMapModeEnabled()
        if (tooFar && prevCamera.zoom != lastZoom) {
            clearMarkers()
            showMessage(R.string.hide_info)
        }
        lastZoom = prevCamera.zoom
        return tooFar
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == 1 && (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            // Permission was just granted, so the recheck returns true and enables the my-location
            // layer.
            map?.isMyLocationEnabled = ensureLocationPermission()
        }
    }

    override fun onStart() {
        super.onStart()
        // Reloaded on every start because stops or map mode may have changed while stopped.
        clearMarkers()
        loadStopsInView()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13 and later requires an explicit export flag when registering.
            requireActivity().registerReceiver(stopsRefreshReceiver, IntentFilter("STOPS_REFRESHED"), Context.RECEIVER_EXPORTED)
        } else {
            requireActivity().registerReceiver(stopsRefreshReceiver, IntentFilter("STOPS_REFRESHED"))
        }
    }
    override fun onStop() {
        super.onStop()
        val currentMap = map
        if (currentMap != null) {
            Prefs(requireActivity()).saveCameraPosition(currentMap.cameraPosition)
        }
        // Pairs with the registration in onStart, because unregistering a receiver that is not
        // registered throws.
        requireActivity().unregisterReceiver(stopsRefreshReceiver)
    }

    fun applyDisplayMode(enabled: Boolean) {
        // Saved first, because loadStopsInView and isZoomedOutTooFar read the mode from Prefs.
        Prefs(requireActivity()).setMapModeEnabled(enabled)
        showMessage(if (enabled) R.string.map_mode_on else R.string.map_mode_off)
        requireActivity().invalidateOptionsMenu()
        clearMarkers()
        loadStopsInView()
    }

    private fun showMessage(message: Int) {
        // Nothing is shown when the fragment has no view.
        view?.let {
            Snackbar.make(it, message, Snackbar.LENGTH_LONG).show()
        }
    }
}
