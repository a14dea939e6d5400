/*
 * Stand-in for the city's bus API, which can't be had here: a small HTTP server that answers the
 * app's requests from its own data file (transit-data.json beside this file) and the clock.
 * Its port is the system property transit.port (8089 by default).
 *
 * Trips run per day type (0 weekday, 1 Saturday, 2 Sunday) from a first to a last start (HHMM),
 * one every so many minutes; a trip is known by its start (its "frequency"). A trip of today's day
 * type that has started and not yet reached its last stop is a bus on the road.
 */
package transitserver

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.DayOfWeek
import java.time.LocalDateTime
import kotlin.math.ceil

class Stop(val code: Int, val street: String, val cross: String, val lat: Double, val lng: Double)

/** [stops] pairs a stop code with the minutes from the start; [trips] has per day type [first, last, every]. */
class Variant(val variant: Int, val origin: String, val destination: String, val stops: List<List<Int>>, val trips: List<List<Int>>)

class Line(val line: String, val variants: List<Variant>)

class TransitData(val stops: List<Stop>, val lines: List<Line>)

class TransitServer(private val data: TransitData, private val clock: () -> LocalDateTime = LocalDateTime::now) {
    private val gson = Gson()
    private val stops = data.stops.associateBy { it.code }
    private val variants = data.lines.flatMap { line -> line.variants.map { line to it } }

    private fun minutes(hhmm: Int) = hhmm / 100 * 60 + hhmm % 100

    private fun hhmm(minutes: Int) = minutes % 1440 / 60 * 100 + minutes % 60

    private fun trips(variant: Variant, dayType: Int): IntProgression {
        val (first, last, every) = variant.trips[dayType]
        return minutes(first)..minutes(last) step every
    }

    private fun today(now: LocalDateTime) = when (now.dayOfWeek) {
        DayOfWeek.SUNDAY -> 2
        DayOfWeek.SATURDAY -> 1
        else -> 0
    }

    private fun nowMinutes(now: LocalDateTime) = now.hour * 60 + now.minute + now.second / 60.0

    fun answer(path: String, query: Map<String, String>): Any {
        val parts = path.trim('/').split('/')
        val now = clock()
        return when {
            parts == listOf("lines") -> search(query["q"].orEmpty().trim())
            parts == listOf("stops") -> data.stops.map { stopRecord(it) }
            parts.size == 3 && parts[0] == "variants" -> {
                val variant = variants.firstOrNull { it.second.variant.toString() == parts[1] }?.second
                    ?: return emptyList<Any>()
                when (parts[2]) {
                    "stops" -> variant.stops.map { mapOf("longitude" to stops.getValue(it[0]).lng, "latitude" to stops.getValue(it[0]).lat) }
                    else -> {
                        val start = query["frequency"]?.toInt()?.let(::minutes)
                        variant.stops.map { (code, offset) ->
                            mapOf("parada" to code, "hora" to start?.let { "%d:%02d".format(hhmm(it + offset) / 100, hhmm(it + offset) % 100) })
                        }
                    }
                }
            }
            parts.size == 3 && parts[0] == "stops" -> {
                val code = parts[1].toIntOrNull() ?: return emptyList<Any>()
                if (parts[2] == "departures") departures(code, now)
                else schedules(code, minutes(query["time"]!!.toInt()), query["dayType"]!!.toInt(), now)
            }
            else -> emptyList<Any>()
        }
    }

    private fun search(text: String) = if (text.isEmpty()) emptyList() else variants.filter { (line, variant) ->
        line.line.startsWith(text, true) || variant.origin.contains(text, true) || variant.destination.contains(text, true)
    }.map { (line, variant) ->
        mapOf("desc_linea" to line.line, "desc_orige" to variant.origin, "desc_desti" to variant.destination, "cod_varian" to variant.variant)
    }

    private fun stopRecord(stop: Stop) = mapOf(
        "cod_ubic_p" to stop.code.toString(), "addr_1" to stop.street, "addr_2" to stop.cross,
        "lines" to data.lines.filter { line -> line.variants.any { v -> v.stops.any { it[0] == stop.code } } }.joinToString(",") { it.line },
        "x" to stop.lng.toString(), "y" to stop.lat.toString()
    )

    /** The trips that pass [code] from [from] on, in time order; those on the road now get an ETA and a bus. */
    private fun schedules(code: Int, from: Int, dayType: Int, now: LocalDateTime): List<Map<String, Any?>> {
        val current = nowMinutes(now)
        return variants.flatMap { (line, variant) ->
            val offset = variant.stops.firstOrNull { it[0] == code }?.get(1) ?: return@flatMap emptyList()
            trips(variant, dayType).map { start -> Triple(line, variant, start) to start + offset }.filter { it.second >= from }
        }.sortedBy { it.second }.take(20).map { (trip, passes) ->
            val (line, variant, start) = trip
            val onRoad = dayType == today(now) && start <= current && passes >= current
            mapOf(
                "stop" to code, "time" to hhmm(passes), "line" to line.line, "destination" to variant.destination,
                "variant" to variant.variant, "dayType" to dayType, "frequency" to hhmm(start),
                "eta" to if (onRoad) ceil(passes - current).toInt() else null,
                "busId" to if (onRoad) busId(variant, start) else null
            )
        }
    }

    private fun busId(variant: Variant, start: Int) = variant.variant * 10000 + hhmm(start)

    /** The buses on the road now that will still pass [code], each placed between the stops it is between. */
    private fun departures(code: Int, now: LocalDateTime): List<Map<String, Any>> {
        val current = nowMinutes(now)
        return variants.flatMap { (_, variant) ->
            val offset = variant.stops.firstOrNull { it[0] == code }?.get(1) ?: return@flatMap emptyList()
            trips(variant, today(now)).filter { it <= current && it + offset >= current }.map { start ->
                val elapsed = current - start
                val (from, to) = variant.stops.zipWithNext().first { elapsed < it.second[1] || it.second == variant.stops.last() }
                val a = stops.getValue(from[0])
                val b = stops.getValue(to[0])
                val fraction = ((elapsed - from[1]) / (to[1] - from[1])).coerceIn(0.0, 1.0)
                mapOf(
                    "busId" to busId(variant, start), "active" to true,
                    "latitude" to a.lat + (b.lat - a.lat) * fraction, "longitude" to a.lng + (b.lng - a.lng) * fraction
                )
            }
        }
    }

    private fun handle(exchange: HttpExchange) {
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val body = gson.toJson(answer(exchange.requestURI.path, query)).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    /** Serves on [port] of this machine (0 picks a free one) until stopped. */
    fun start(port: Int): HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/") { exchange -> exchange.use { handle(it) } }
        start()
    }

    companion object {
        fun load(file: File = File(System.getProperty("transit.data", "stubs/transitserver/transit-data.json"))) =
            TransitServer(Gson().fromJson(file.readText(), TransitData::class.java))
    }
}

fun main() {
    val port = System.getProperty("transit.port", "8089").toInt()
    TransitServer.load().start(port)
    println("Transit stand-in server on http://127.0.0.1:$port/")
}
