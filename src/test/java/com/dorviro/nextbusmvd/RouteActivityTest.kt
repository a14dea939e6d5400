/*
 * Tests RouteActivity, which lists one line variant's stops and draws its path on a map, against a
 * local transit server whose clock this test controls through now. Each test opens the activity
 * with a Route, and optionally a Schedule, in its extras. It then polls until the stops and
 * polyline, the bus marker, or the error snackbar appear. Changing now while the activity runs
 * shows that the screen keeps polling: the bus appears only once its trip has begun, and moves as
 * time passes.
 */
package com.dorviro.nextbusmvd

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.core.content.ContextCompat
import app.transit.Route
import app.transit.Schedule
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import java.net.ServerSocket
import java.time.LocalDateTime

/** The route screen against a stand-in server whose clock starts at 08:05:30 on a Wednesday. */
@RunWith(RobolectricTestRunner::class)
class RouteActivityTest {
    /**
     * The server reads this through the lambda passed to startAt, so reassigning it in a test
     * moves the server's clock without restarting anything.
     */
    private var now = LocalDateTime.of(2026, 12, 9, 8, 5, 30)
    private val route = Route(1211, "Pocitos", "121")

    @Before
    fun start() {
        downloadStops(RuntimeEnvironment.getApplication())
        // startAt builds a server of its own that reads this test's clock, unlike the shared one
        // started by TestServer.start.
        TestServer.startAt { now }
    }

    private fun open(schedule: Schedule? = null): RouteActivity {
        // A null schedule is still put in as an extra. The stop rows then carry no times, as the
        // first test shows.
        val intent = Intent().putExtra("route_arg", route).putExtra("schedule_arg", schedule)
        return Robolectric.buildActivity(RouteActivity::class.java, intent).setup().get()
    }

    private fun map(activity: RouteActivity): GoogleMap {
        var map: GoogleMap? = null
        (activity.supportFragmentManager.findFragmentById(R.id.route_map) as SupportMapFragment).getMapAsync { map = it }
        return map!!
    }

    private fun rows(activity: RouteActivity): List<String> {
        val list = activity.findViewById<ListView>(R.id.route_stops)
        return (0 until (list.adapter?.count ?: 0)).map { list.adapter.getItem(it).toString() }
    }

    private fun busPosition(activity: RouteActivity): LatLng? {
        val view = activity.supportFragmentManager.findFragmentById(R.id.route_map)!!.requireView() as ViewGroup
        // The route map should hold at most one marker view, the bus. singleOrNull gives null when
        // there is none, and also when there is more than one.
        return (0 until view.childCount).map { view.getChildAt(it).tag as Marker }.singleOrNull()?.position
    }

    @Test
    fun fromASearchResultTheLineAndItsStops() {
        val activity = open()
        // The title joins line and destination: "121" and "Pocitos" give "121 a Pocitos".
        assertEquals("121 a Pocitos", activity.supportActionBar!!.title)
        waitUntil { rows(activity).size == 7 && map(activity).polylines.isNotEmpty() }
        assertEquals("Sarandí y Bacacay", rows(activity).first())

        val line = map(activity).polylines.single().options
        // The polyline must be 5 wide, use the line colour resource, and start at the first stop's
        // coordinates.
        assertEquals(5f, line.width)
        assertEquals(ContextCompat.getColor(activity, R.color.line), line.color)
        assertEquals(LatLng(-34.9070, -56.1955), line.points.first())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.route_progress).visibility)
    }

    @Test
    fun fromATripOnTheRoadItsTimesAndItsBus() {
        val schedule = Schedule(101, 810, "121", "Pocitos", 1211, 0, 800, 5, null, 12110800)
        // Seven minutes earlier puts the server clock at 07:58:30, before this trip's 8:00 first
        // stop.
        now = now.minusMinutes(7)
        val activity = open(schedule)
        waitUntil { rows(activity).size == 7 }
        // The half-second pause lets polls run under the early clock before the test checks that
        // no bus is drawn.
        Thread.sleep(500)
        // No bus before its start; the polls go on until it is on the road.
        assertNull(busPosition(activity))
        now = now.plusMinutes(7)
        // Allows 20 seconds, above the default 15, for a later poll to pick up the restored
        // 08:05:30 clock.
        waitUntil(20) { busPosition(activity) != null }
        assertEquals("8:00  Sarandí y Bacacay", rows(activity).first())
        assertEquals("8:10  Av. 18 de Julio y Ejido", rows(activity)[4])

        // 5.5 minutes after its start the bus is between stops 104 and 103; a minute on, further.
        val first = busPosition(activity)!!
        // The bus must lie within this longitude window at 5.5 minutes into the trip.
        assertTrue(first.longitude in -56.1965..-56.1930)
        now = now.plusMinutes(1)
        waitUntil(20) { busPosition(activity) != first }
        // A larger longitude here means the bus has moved east along the route since the first
        // reading.
        assertTrue(busPosition(activity)!!.longitude > first.longitude)
    }

    @Test
    fun busyWhileLoadingAndTheErrorWhenTheServerFails() {
        ServerSocket(0).use { silent ->
            System.setProperty("transit.api.url", "http://127.0.0.1:${silent.localPort}/")
            // The socket bound to port 0 takes a free port but never answers, so the screen's
            // first request hangs and the progress view stays visible.
            val activity = open()
            val progress = activity.findViewById<View>(R.id.route_progress)
            assertEquals(View.VISIBLE, progress.visibility)
            // Closing the socket makes the pending request fail, which drives the error path.
            silent.close()
            waitUntil { snackbarText(activity) == activity.getString(R.string.error_api) }
            // hasError reads false once the snackbar has shown, so the error is reported by one
            // display rather than kept set.
            assertEquals(false, androidx.lifecycle.ViewModelProvider(activity)[app.routes.RouteStopsViewModel::class.java].hasError.value)
            waitUntil { progress.visibility == View.GONE }
        }
    }
}
