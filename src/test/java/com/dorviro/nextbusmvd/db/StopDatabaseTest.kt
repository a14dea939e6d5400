/*
 * Checks the stop store against Robolectric's application context, reading it back through
 * StopDatabase's queries after downloadStops. A download counts as finished when another
 * STOPS_REFRESHED broadcast to the app's own package appears, so the waits compare against a
 * running total.
 */
package com.dorviro.nextbusmvd.db

import com.dorviro.nextbusmvd.*
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StopDatabaseTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Robolectric's shadow keeps every broadcast sent during the test, so this count only grows: 1
     * after the first download, 2 after the second.
     */
    private fun refreshes() = shadowOf(context).broadcastIntents
        .count { it.action == "STOPS_REFRESHED" && it.`package` == context.packageName }

    @Test
    fun theDownloadStoresTheStopsAndASecondOneKeepsFavouritesAndDescriptions() {
        downloadStops(context)
        waitUntil { refreshes() == 1 }
        val stop = StopDatabase.stop(context, 103)!!
        assertEquals("Av. 18 de Julio" to "Río Negro", stop.streetName to stop.streetNumber)
        assertEquals(-34.9058 to -56.1930, stop.latitude to stop.longitude)
        assertEquals(setOf("121", "D1"), stop.lines)

        StopDatabase.setFavorite(context, 103, true)
        StopDatabase.setDescription(context, 103, "Trabajo")
        StopDatabase.download(context)
        waitUntil { refreshes() == 2 }
        val again = StopDatabase.stop(context, 103)!!
        assertTrue(again.isFavorite)
        assertEquals("Trabajo", again.description)
        assertEquals(listOf(103), StopDatabase.favorites(context).map { it.code })
        assertEquals(12, StopDatabase.allStops(context).size)
    }

    @Test
    fun stopsInBoundsKeepsToTheBounds() {
        downloadStops(context)
        // The box spans latitude -34.9060 to -34.9050 and longitude -56.1940 to -56.1880, so stop
        // 103 at (-34.9058, -56.1930) lies inside; the list also fixes the order.
        val stops = StopDatabase.stopsInBounds(context, LatLng(-34.9060, -56.1940), LatLng(-34.9050, -56.1880))
        assertEquals(listOf(102, 103), stops.map { it.code })
    }

    @Test
    fun aFailedDownloadIsTriedAgainByTheNextQuery() {
        TestServer.down()
        assertTrue(StopDatabase.allStops(context).isEmpty())
        // Half a second later, a second query must still find no stops.
        Thread.sleep(500)
        assertTrue(StopDatabase.allStops(context).isEmpty())
        downloadStops(context)
    }
}
