package api

import com.dorviro.nextbusmvd.TestServer
import org.junit.Assert.*
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDateTime

/**
 * The API client against the stand-in server, at 08:05:30 on a Wednesday (the search, a variant's
 * stops and a trip's times are tested through the main and route screens).
 */
@RunWith(RobolectricTestRunner::class)
class TransitApiTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            // The server's clock is pinned, so which trips have already passed does not depend on
            // when the test runs.
            TestServer.startAt { LocalDateTime.of(2026, 12, 9, 8, 5, 30) }
        }
    }

    private val service = TransitApi.getService()

    @Test
    fun aStopsNextTripsWithTheBusesOnTheRoad() {
        // The last argument picks the day type. Trips for 0 have buses on this Wednesday, and 1 is
        // Saturday.
        val schedules = service.getStopSchedules(101, "0800", 0).execute().body()!!
        assertEquals(schedules.map { it.time }.sorted(), schedules.map { it.time })
        assertEquals(Triple(800, "121", "Pocitos"), schedules.first().run { Triple(time, line, destination) })
        // Passed already: no bus on the road for it.
        assertEquals(null, schedules.first().eta)

        val onRoad = schedules.first { it.time == 810 }
        assertEquals(listOf(5, 12110800, 800), listOf(onRoad.eta, onRoad.busId, onRoad.frequency))
        // The 8:20 trip has no bus on the road yet at 8:05:30.
        assertTrue(schedules.first { it.time == 820 }.busId == null)
        // Saturday's trips have no bus on the road on a Wednesday.
        assertTrue(service.getStopSchedules(101, "0800", 1).execute().body()!!.all { it.eta == null })

        // blockingFirst takes only the first emission, so this checks a single poll.
        val bus = TransitApi.getDepartureService().getDepartures(101).blockingFirst().single { it.busId == 12110800 }
        assertTrue(bus.isActive)
        // 5.5 minutes after its start: between stop 104 (minute 3) and stop 103 (minute 6).
        assertTrue(bus.latitude in -34.9065..-34.9058 && bus.longitude in -56.1965..-56.1930)
    }
}
