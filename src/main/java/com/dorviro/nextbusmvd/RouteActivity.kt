/*
 * Shows one route: its title from the view model's route, its stops as a list, its line on a map
 * and, while departures arrive, a bus marker. The list, progress and error observers are
 * registered in onCreate. The map observers wait for getMapAsync to call onMapReady, so they never
 * run without a GoogleMap. Errors are shown once as a Snackbar and then cleared in the view model.
 */
package com.dorviro.nextbusmvd

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import app.routes.RouteStopsViewModel
import com.dorviro.nextbusmvd.db.StopDatabase
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.snackbar.Snackbar

/**
 * A route (extra route_arg): its line on a map, its stops in a list, and with a schedule
 * (extra schedule_arg) that trip's times and its bus.
 */
class RouteActivity : AppCompatActivity(), OnMapReadyCallback {
    private val viewModel: RouteStopsViewModel by viewModels()
    /**
     * Null until the first departure arrives; after that, new departures move this marker instead
     * of adding another.
     */
    private var busMarker: Marker? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_route)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.route_title, viewModel.route.line, viewModel.route.destination)

        val list = findViewById<ListView>(R.id.route_stops)
        viewModel.schedules.observe(this) { stops ->
            list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, stops.map {
                // This queries the local database once per row, and falls back to the stop code
                // when the stop is not stored.
                val name = StopDatabase.stop(this, it.stop)?.let { stop -> "${stop.streetName} y ${stop.streetNumber}" }
                // listOfNotNull drops a missing time: a time of "8:10" at stop "A y B" gives "8:10
                // A y B", and with no time the row is just "A y B".
                listOfNotNull(it.time, name ?: it.stop.toString()).joinToString("  ")
            })
        }
        val progress = findViewById<View>(R.id.route_progress)
        viewModel.isBusy.observe(this) { busy -> progress.visibility = if (busy) View.VISIBLE else View.GONE }
        viewModel.hasError.observe(this) { error ->
            if (error) {
                Snackbar.make(list, R.string.error_api, Snackbar.LENGTH_LONG).show()
                // Clearing the flag keeps the Snackbar from showing again when LiveData redelivers
                // true, for example after a rotation.
                viewModel.clearError()
            }
        }
        (supportFragmentManager.findFragmentById(R.id.route_map) as SupportMapFragment).getMapAsync(this)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        // Each emission adds another polyline and never removes the earlier ones.
        viewModel.stops.observe(this) { line ->
            googleMap.addPolyline(line)
            // The camera centres on the first point at zoom 14, and does not move when the line
            // has no points.
            line.points.firstOrNull()?.let { googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(it, 14f)) }
        }
        viewModel.departures.observe(this) { departure ->
            val position = LatLng(departure.latitude, departure.longitude)
            // This does nothing on the first departure, because there is no marker yet.
            busMarker?.position = position
            busMarker = busMarker ?: googleMap.addMarker(
                MarkerOptions().position(position).title(viewModel.route.line)
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))
            )
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
