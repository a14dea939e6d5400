package api

import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import transitserver.TransitData
import transitserver.TransitServer
import java.io.File
import java.time.LocalDateTime

/** The API client against the stand-in server, at 08:05:30 on a Wednesday. */
@RunWith(RobolectricTestRunner::class)
class TransitApiTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            val data = Gson().fromJson(File("stubs/transitserver/transit-data.json").readText(), TransitData::class.java)
            val server = TransitServer(data) { LocalDateTime.of(2026, 12, 9, 8, 5, 30) }.start(0)
            System.setProperty("transit.api.url", "http://127.0.0.1:${server.address.port}/")
        }
    }

    private val service = TransitApi.getService()

    private fun search(text: String) =
        StopApi.service().search(text).blockingFirst().map { "${it.line} ${it.origin} → ${it.destination} (${it.variant})" }

    @Test
    fun searchByLineOrPlace() {
        assertEquals(listOf("121 Ciudad Vieja → Pocitos (1211)", "121 Pocitos → Ciudad Vieja (1212)"), search("121"))
        assertEquals(listOf("181 Tres Cruces → Ciudad Vieja (1811)", "405 Aduana → Tres Cruces (4051)"), search("Tres Cruces"))
    }

    @Test
    fun aVariantsStopsInRouteOrderWithATripsTimes() {
        val coordinates = service.getStops("1211").execute().body()!!
        assertEquals(7, coordinates.size)
        assertEquals(-34.9070 to -56.1955, coordinates.first().latitude to coordinates.first().longitude)

        assertEquals(listOf(105, 104, 103, 102, 101, 109, 111), service.getSchedules("1211").execute().body()!!.map { it.stop })
        assertTrue(service.getSchedules("1211").execute().body()!!.all { it.time == null })
        assertEquals(
            listOf("8:00", "8:03", "8:06", "8:08", "8:10", "8:13", "8:22"),
            service.getSchedules("1211", 800, 0).execute().body()!!.map { it.time }
        )
    }

    @Test
    fun aStopsNextTripsWithTheBusesOnTheRoad() {
        val schedules = service.getStopSchedules(101, "0800", 0).execute().body()!!
        assertEquals(schedules.map { it.time }.sorted(), schedules.map { it.time })
        assertEquals(800, schedules.first().time)
        assertEquals("121" to "Pocitos", schedules.first().line to schedules.first().destination)
        // Passed already: no bus on the road for it.
        assertEquals(null, schedules.first().eta)

        val onRoad = schedules.first { it.time == 810 }
        assertEquals(listOf(5, 12110800, 800), listOf(onRoad.eta, onRoad.busId, onRoad.frequency))
        assertTrue(schedules.first { it.time == 820 }.busId == null)
        // Saturday's trips have no bus on the road on a Wednesday.
        assertTrue(service.getStopSchedules(101, "0800", 1).execute().body()!!.all { it.eta == null })

        val bus = TransitApi.getDepartureService().getDepartures(101).blockingFirst().single { it.busId == 12110800 }
        assertTrue(bus.isActive)
        // 5.5 minutes after its start: between stop 104 (minute 3) and stop 103 (minute 6).
        assertTrue(bus.latitude in -34.9065..-34.9058 && bus.longitude in -56.1965..-56.1930)
    }

    @Test
    fun theStopListGivesEveryStopWithItsLines() {
        val stops = service.getAllStops().execute().body()!!.map { it.toStop() }
        assertEquals(12, stops.size)
        assertEquals(setOf("121", "D1"), stops.single { it.code == 103 }.lines)
    }

    @Test
    fun unknownVariantsAndStopsAnswerEmptyLists() {
        assertTrue(service.getStops("9999").execute().body()!!.isEmpty())
        assertTrue(service.getStopSchedules(999, "0800", 0).execute().body()!!.isEmpty())
        assertTrue(TransitApi.getDepartureService().getDepartures(999).blockingFirst().isEmpty())
    }
}
