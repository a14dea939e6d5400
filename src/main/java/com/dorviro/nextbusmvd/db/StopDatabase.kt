/*
 * Keeps every bus stop in a local SQLite table, reached only through the companion's static
 * functions on one instance per application context. Any query whose result is empty while the
 * table is empty starts a download on a single background thread. That download upserts the stops,
 * keeping user fields, and broadcasts STOPS_REFRESHED, so screens read an empty list first and
 * reload on the broadcast. Favourite flags and descriptions are written with plain updates.
 */
package com.dorviro.nextbusmvd.db

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import api.TransitApi
import app.transit.StopModel
import com.google.android.gms.maps.model.LatLng
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The stops, kept on the device. While the table is empty, a query starts their download from
 * the API in the background; once stored, STOPS_REFRESHED is broadcast to this app.
 */
class StopDatabase private constructor(val context: Context) :
    SQLiteOpenHelper(context, "stops.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // favorite defaults to 0, so stops inserted by store start as non-favourites, and
        // description stays null until the user sets one.
        db.execSQL(
            "CREATE TABLE stops (code INTEGER PRIMARY KEY, street_name TEXT NOT NULL, " +
                "street_number TEXT NOT NULL, latitude REAL NOT NULL, longitude REAL NOT NULL, " +
                "lines TEXT NOT NULL, favorite INTEGER NOT NULL DEFAULT 0, description TEXT)"
        )
    }

    /**
     * The schema is at version 1, so no upgrade step exists.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    private fun query(selection: String?, vararg args: String): List<StopModel> {
        // Rows come back ordered by code, and use closes the cursor even when reading throws.
        val stops = readableDatabase.query("stops", null, selection, args, null, null, "code").use { cursor ->
            generateSequence { if (cursor.moveToNext()) stopAt(cursor) else null }.toList()
        }
        // The download starts only when the table itself is empty. An empty result from a filled
        // table, such as a map area with no stops, does not trigger one. The caller still gets the
        // empty list right away.
        if (stops.isEmpty() && count() == 0L) download(context)
        return stops
    }

    private fun count(): Long = android.database.DatabaseUtils.queryNumEntries(readableDatabase, "stops")

    /**
     * The favorite column is read as 0 or nonzero, and a null description stays null.
     */
    private fun stopAt(cursor: Cursor) = StopModel(
        code = cursor.getInt(cursor.getColumnIndexOrThrow("code")),
        streetName = cursor.getString(cursor.getColumnIndexOrThrow("street_name")),
        streetNumber = cursor.getString(cursor.getColumnIndexOrThrow("street_number")),
        latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")),
        longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")),
        cursor.getInt(cursor.getColumnIndexOrThrow("favorite")) != 0,
        cursor.getString(cursor.getColumnIndexOrThrow("description")),
        lines = cursor.getString(cursor.getColumnIndexOrThrow("lines"))
    )

    /** Stores [stops], keeping the favourite flag and description of those already stored. */
    private fun store(stops: List<StopModel>) {
        // All stops are written in one transaction. An exception skips setTransactionSuccessful,
        // so endTransaction rolls back the whole batch.
        val db = writableDatabase
        db.beginTransaction()
        try {
            for (stop in stops) {
                val values = ContentValues().apply {
                    put("street_name", stop.streetName)
                    put("street_number", stop.streetNumber)
                    put("latitude", stop.latitude)
                    put("longitude", stop.longitude)
                    // StopModel.lines has already dropped blanks and repeats, so "121, 183,121" is
                    // stored as "121,183".
                    put("lines", stop.lines.joinToString(","))
                }
                // The values hold no favorite or description, so updating an existing row keeps
                // them. The insert runs only when no row has that code.
                if (db.update("stops", values, "code = ?", arrayOf(stop.code.toString())) == 0) {
                    values.put("code", stop.code)
                    db.insertOrThrow("stops", null, values)
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    private fun update(code: Int, values: ContentValues) {
        // An unknown code changes no rows and raises no error.
        writableDatabase.update("stops", values, "code = ?", arrayOf(code.toString()))
    }

    companion object {
        /**
         * Holds at most one helper at a time.
         */
        private var instance: StopDatabase? = null
        private val downloading = AtomicBoolean(false)
        /**
         * A single thread means downloads never run side by side.
         */
        private val downloader = Executors.newSingleThreadExecutor()

        @Synchronized
        private fun get(context: Context): StopDatabase {
            val app = context.applicationContext
            // Compares by identity with the application context, and builds a new helper when the
            // application differs, as happens when a test runner creates a new one. @Synchronized
            // keeps concurrent first calls from creating two instances.
            return instance?.takeIf { it.context === app } ?: StopDatabase(app).also { instance = it }
        }

        fun allStops(context: Context): List<StopModel> = get(context).query(null)

        fun stopsInBounds(context: Context, southwest: LatLng, northeast: LatLng): List<StopModel> =
            get(context).query(
                "latitude BETWEEN ? AND ? AND longitude BETWEEN ? AND ?",
                southwest.latitude.toString(), northeast.latitude.toString(),
                southwest.longitude.toString(), northeast.longitude.toString()
            )

        fun stop(context: Context, code: Int): StopModel? =
            get(context).query("code = ?", code.toString()).firstOrNull()

        fun favorites(context: Context): List<StopModel> = get(context).query("favorite = 1")

        fun setFavorite(context: Context, code: Int, favorite: Boolean) =
            get(context).update(code, ContentValues().apply { put("favorite", if (favorite) 1 else 0) })

        fun setDescription(context: Context, code: Int, description: String) =
            get(context).update(code, ContentValues().apply { put("description", description) })

        /**
         * Downloads the stops in the background, unless a download runs already, then stores them
         * and broadcasts STOPS_REFRESHED. A failed download is tried again by the next query.
         */
        fun download(context: Context) {
            // Only the caller that flips the flag from false to true goes on; every other call
            // returns at once.
            if (!downloading.compareAndSet(false, true)) return
            // The helper is resolved on the calling thread, before the work is queued.
            val database = get(context)
            downloader.execute {
                try {
                    // execute() blocks the background thread. A null body, as with an HTTP error,
                    // stores nothing and sends no broadcast.
                    val records = TransitApi.getService().getAllStops().execute().body()
                    if (records != null) {
                        database.store(records.map { it.toStop() })
                        // setPackage delivers the broadcast only to this app.
                        database.context.sendBroadcast(
                            Intent("STOPS_REFRESHED").setPackage(database.context.packageName)
                        )
                    }
                } catch (e: Exception) {
                    // Left empty: the next query starts the download again.
                } finally {
                    // Reset in finally, so a failed download lets the next empty query try again.
                    downloading.set(false)
                }
            }
        }
    }
}
