/*
 * Tests the stop markers that MapFragment draws inside MainActivity's map. Each marker appears as
 * a child view of the map container: the view's tag is the Marker, and the Marker's tag is the
 * stop code. Tests wait for markers to arrive from the local transit server, then move the camera,
 * toggle the drawer's map-mode switch, mark a favourite, or build a second activity to see what
 * carries over. map() depends on getMapAsync calling back before it returns.
 */
package com.dorviro.nextbusmvd

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SwitchCompat
import com.dorviro.nextbusmvd.db.StopDatabase
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MapFragmentTest {
    private lateinit var activity: MainActivity

    private fun markers(on: MainActivity = activity): List<View> {
        val map = on.findViewById<ViewGroup>(R.id.map)
        return (0 until map.childCount).map { map.getChildAt(it) }
    }

    /**
     * Two casts: the view's tag must hold the Marker, and the Marker's tag must hold the stop code
     * as an Int. A child built any other way throws ClassCastException.
     */
    private fun code(view: View) = (view.tag as Marker).tag as Int

    private fun map(on: MainActivity = activity): GoogleMap {
        var map: GoogleMap? = null
        (on.supportFragmentManager.findFragmentById(R.id.map) as MapFragment).getMapAsync { map = it }
        // If getMapAsync has not yet run its callback, map is still null and !! throws here.
        return map!!
    }

    private fun mapModeSwitch(on: MainActivity) =
        on.findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.navMapMode).actionView as SwitchCompat

    @Before
    fun start() {
        TestServer.start()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun firstStartShowsTheStopsInViewAndAMarkerOpensItsStop() {
        waitUntil { markers().isNotEmpty() }
        // Stops 111 and 112 lie outside the centre's view at zoom 15.
        assertEquals((101..110).toSet(), markers().map(::code).toSet())

        markers().first { code(it) == 103 }.performClick()
        val intent = started(activity, StopActivity::class.java)
        assertEquals(103, intent.getIntExtra("CODE", 0))
    }

    @Test
    fun zoomedOutHidesTheStopsUnlessMapModeIsOn() {
        waitUntil { markers().isNotEmpty() }
        // At zoom 13 no stop markers are drawn, and the hide_info snackbar is shown instead.
        map().moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(-34.9058, -56.1913), 13f))
        assertTrue(markers().isEmpty())
        assertEquals(activity.getString(R.string.hide_info), snackbarText(activity))

        mapModeSwitch(activity).isChecked = true
        // With map mode on, all 12 stops are drawn even at zoom 13, including 111 and 112, which
        // lay outside the zoom-15 view.
        assertEquals(12, markers().size)

        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The switch state outlives the activity: a new MainActivity starts with it checked and
        // draws all 12 markers.
        assertTrue(mapModeSwitch(again).isChecked)
        waitUntil { markers(again).size == 12 }
    }

    @Test
    fun favouriteStopsHaveTheirOwnColour() {
        // downloadStops fills the database so that setFavorite finds stop 103 to mark.
        downloadStops(activity)
        StopDatabase.setFavorite(activity, 103, true)
        // STOPS_REFRESHED rebuilds the markers.
        map().clear()
        // setPackage limits the broadcast to the app's own package.
        activity.sendBroadcast(Intent("STOPS_REFRESHED").setPackage(activity.packageName))
        waitUntil { markers().size == 10 }
        // Markers are split by whether they are stop 103 and mapped to their background colour.
        // All other markers must share one colour, and 103's must differ from it.
        val colours = markers().groupBy({ code(it) == 103 }) { (it.background as ColorDrawable).color }
        assertEquals(1, colours.getValue(false).toSet().size)
        assertNotEquals(colours.getValue(false).first(), colours.getValue(true).single())
    }

    @Test
    fun theCameraIsWhereTheUserLeftIt() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        map(controller.get()).moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(-34.91, -56.16), 16f))
        // The first activity is paused and stopped before the second is built. That is the point
        // at which the camera can be kept for the new activity to restore.
        controller.pause().stop()

        val camera = map(Robolectric.buildActivity(MainActivity::class.java).setup().get()).cameraPosition
        assertEquals(LatLng(-34.91, -56.16), camera.target)
        assertEquals(16f, camera.zoom)
    }
}
