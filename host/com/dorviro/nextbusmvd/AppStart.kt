/*
 * Starts a TransitServer on the port named by the transit.port system property (8089 when unset),
 * builds MainActivity under Robolectric and prints what its main screen shows. The API address is
 * pointed at that port before the activity is built, because TransitApi reads transit.api.url each
 * time it builds a Retrofit client. Once the map holds children, it prints the location dialog's
 * message, the search hint, each stop marker, the drawer header and items with their switch
 * states, and whether the ad view is visible.
 */
package com.dorviro.nextbusmvd

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.google.android.gms.maps.model.Marker
import com.google.android.material.navigation.NavigationView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import transitserver.TransitServer
import java.net.BindException

/**
 * The program's start here: the stand-in transit server (unless one runs already on
 * transit.port) and MainActivity in Robolectric, its host; prints what the main screen shows.
 * Not one of the tests: README's start command runs it by name.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val port = System.getProperty("transit.port", "8089").toInt()
        // A BindException means the port is already taken, so the code goes on using whatever
        // server listens there.
        try {
            TransitServer.load().start(port)
            println("Started the transit stand-in server on port $port")
        } catch (e: BindException) {
            println("Using the transit server already on port $port")
        }
        // The trailing slash is needed because Retrofit base URLs must end in "/".
        System.setProperty("transit.api.url", "http://127.0.0.1:$port/")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val map = activity.findViewById<ViewGroup>(R.id.map)
        // Waits for the map view to gain at least one child, passing 30 as the limit to waitUntil,
        // because the loop below reads those children as markers.
        waitUntil(30) { map.childCount > 0 }

        // When no dialog has been shown, the ?. calls make the line print "null".
        val dialog = ShadowDialog.getLatestDialog()
        println("Location dialog: " + dialog?.findViewById<TextView>(android.R.id.message)?.text)
        println("Search box: \"" + activity.findViewById<EditText>(R.id.SearchAutoCompleteTextView).hint + "\"")
        println("Stops on the map (zoom 15):")
        for (i in 0 until map.childCount) {
            // Each child view of the map carries its Marker in its tag, and the cast throws for
            // any child that does not.
            val marker = map.getChildAt(i).tag as Marker
            println("  [${marker.tag}] ${marker.title} y ${marker.snippet}")
        }
        val drawer = activity.findViewById<NavigationView>(R.id.navigationView)
        println("Drawer: " + drawer.getHeaderView(0).findViewById<TextView>(R.id.navigationDrawerHeaderTextView).text)
        for (i in 0 until drawer.menu.size()) {
            val item = drawer.menu.getItem(i)
            // Only items whose action view is a SwitchCompat get an [on] or [off] suffix; the
            // others print their title alone.
            val switch = item.actionView as? SwitchCompat
            println("  " + item.title + (switch?.let { if (it.isChecked) " [on]" else " [off]" } ?: ""))
        }
        val ad = activity.findViewById<View>(R.id.adView)
        println("Ad view: " + if (ad.visibility == View.VISIBLE) "shown" else "hidden")
    }
}
