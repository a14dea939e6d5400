package com.dorviro.nextbusmvd

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.robolectric.Shadows.shadowOf
import transitserver.TransitServer

/** The stand-in transit server, once, on a free port of this machine. */
object TestServer {
    /**
     * The server is lazy, so one server on a free port serves the whole test run, and later
     * start() calls reuse it.
     */
    private val server: HttpServer by lazy { TransitServer.load().start(0) }

    fun start() {
        System.setProperty("transit.api.url", "http://127.0.0.1:${server.address.port}/")
    }

    /** Starts a server of its own whose clock is [clock], and points the app at it. */
    fun startAt(clock: () -> java.time.LocalDateTime) {
        val data = com.google.gson.Gson().fromJson(java.io.File("stubs/transitserver/transit-data.json").readText(), transitserver.TransitData::class.java)
        System.setProperty("transit.api.url", "http://127.0.0.1:${TransitServer(data, clock).start(0).address.port}/")
    }

    /** Points the app at a port where nothing answers. */
    fun down() {
        System.setProperty("transit.api.url", "http://127.0.0.1:1/")
    }
}

/** Runs the main looper until [condition] holds. */
fun waitUntil(seconds: Int = 15, condition: () -> Boolean) {
    // The deadline is checked only before each round, so a condition that holds on the last round
    // still passes.
    val end = System.currentTimeMillis() + seconds * 1000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        idle()
        // idle() runs only the main looper. The sleep gives network threads real time to answer.
        Thread.sleep(20)
    }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * The text of the snackbar [activity] shows, which is then let time out, as a later one would
 * otherwise wait for it; one shown before, anywhere, first has its time.
 */
fun snackbarText(activity: android.app.Activity): String? {
    // 50 rounds of 100 ms allow about 5 s of looper time before giving null.
    repeat(50) {
        idle()
        activity.findViewById<android.widget.TextView>(com.google.android.material.R.id.snackbar_text)?.let {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4))
            return it.text.toString()
        }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
    }
    return null
}

/** Stores the stand-in server's stops in the app's database, as the first start does. */
fun downloadStops(context: android.content.Context) {
    TestServer.start()
    // The first query sets off the download. The wait then polls until the 12 stops expected from
    // the server's data are stored.
    com.dorviro.nextbusmvd.db.StopDatabase.allStops(context)
    waitUntil { com.dorviro.nextbusmvd.db.StopDatabase.allStops(context).size == 12 }
}

/** The activity [from] started last, checked to be [expected]. */
fun started(from: android.app.Activity, expected: Class<*>): android.content.Intent =
    shadowOf(from).nextStartedActivity.also { org.junit.Assert.assertEquals(expected.name, it.component!!.className) }
