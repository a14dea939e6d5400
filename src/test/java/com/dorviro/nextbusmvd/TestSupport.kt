package com.dorviro.nextbusmvd

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.robolectric.Shadows.shadowOf
import transitserver.TransitServer

/** The stand-in transit server, started once on a free port of this machine, with the app pointed at it. */
object TestServer {
    private val server: HttpServer by lazy { TransitServer.load().start(0) }

    fun start() {
        System.setProperty("transit.api.url", "http://127.0.0.1:${server.address.port}/")
    }

    /** Points the app at a port where nothing answers. */
    fun down() {
        System.setProperty("transit.api.url", "http://127.0.0.1:1/")
    }
}

/** Runs the main looper until [condition] holds, as the app's background work comes back. */
fun waitUntil(seconds: Int = 15, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** The text of the snackbar [activity] shows, if any. */
fun snackbarText(activity: android.app.Activity): String? {
    shadowOf(Looper.getMainLooper()).idle()
    return activity.window.decorView
        .findViewById<android.widget.TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()
}

/** Stores the stand-in server's stops in the app's database, as the first start does. */
fun downloadStops(context: android.content.Context) {
    TestServer.start()
    com.dorviro.nextbusmvd.db.StopDatabase.allStops(context)
    waitUntil { com.dorviro.nextbusmvd.db.StopDatabase.allStops(context).size == 12 }
}
