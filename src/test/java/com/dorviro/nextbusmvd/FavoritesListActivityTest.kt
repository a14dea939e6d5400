/*
 * Exercises the favourites screen under Robolectric. Before each test, downloadStops fills the
 * app's stop database from the local transit server. Each test opens a fresh FavoritesListActivity
 * with open() and reads it through list() and rows(), which render each adapter row directly.
 * Favourites are set either through the stop screen's star menu item or straight in StopDatabase.
 * editDialog() reaches the description editor through a row's edit button and the fragment tagged
 * editDialog.
 */
package com.dorviro.nextbusmvd

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.*
import app.ui.dialog.CodeDialogFragment
import com.dorviro.nextbusmvd.db.StopDatabase
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FavoritesListActivityTest {
    @Before
    fun stops() = downloadStops(RuntimeEnvironment.getApplication())

    /**
     * Each call builds a new activity instance. So a second open() shows what was stored in the
     * database, not what an earlier screen holds in memory.
     */
    private fun open() = Robolectric.buildActivity(FavoritesListActivity::class.java).setup().get()

    /**
     * Takes the content view's first child as the ListView, so the cast fails if the screen's root
     * is anything other than that list.
     */
    private fun list(activity: FavoritesListActivity) =
        activity.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as ListView

    /** Each row's two lines, the second only where it shows. */
    private fun rows(activity: FavoritesListActivity): List<String> {
        val list = list(activity)
        return (0 until list.adapter.count).map {
            // getView with a null convertView inflates a fresh row for position it. The text can
            // then be read without the list ever being laid out.
            val row = list.adapter.getView(it, null, list)
            val second = row.findViewById<TextView>(R.id.secondaryText)
            // A hidden secondary line adds nothing. A favourite without a description therefore
            // reads as its primary text alone, for example "Av. 18 de Julio y Ejido", while one
            // with a description reads "Casa / Av. 18 de Julio y Ejido".
            row.findViewById<TextView>(R.id.primaryText).text.toString() +
                if (second.visibility == View.VISIBLE) " / " + second.text else ""
        }
    }

    private fun editDialog(activity: FavoritesListActivity, row: Int): AlertDialog {
        val list = list(activity)
        list.adapter.getView(row, null, list).findViewById<View>(R.id.editButton).performClick()
        // Running the main looper lets the dialog fragment's transaction commit; until then
        // findFragmentByTag finds nothing and the cast below fails.
        idle()
        return (activity.supportFragmentManager.findFragmentByTag("editDialog") as CodeDialogFragment).dialog as AlertDialog
    }

    @Test
    fun theStopsStarredOnTheStopScreen() {
        // The database holds stops but no favourites yet, so the list starts empty.
        assertEquals(emptyList<String>(), rows(open()))
        for (code in listOf(101, 102)) {
            val stop = Robolectric.buildActivity(StopActivity::class.java, Intent().putExtra("CODE", code)).setup().get()
            shadowOf(stop).clickMenuItem(R.id.favorite)
        }
        assertEquals(listOf("Av. 18 de Julio y Ejido", "Av. 18 de Julio y Yaguarón"), rows(open()))
    }

    @Test
    fun editingTheDescription() {
        StopDatabase.setFavorite(RuntimeEnvironment.getApplication(), 101, true)
        val activity = open()
        var dialog = editDialog(activity, 0)
        dialog.findViewById<EditText>(R.id.editText).setText("Casa")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf("Casa / Av. 18 de Julio y Ejido"), rows(activity))
        // A newly opened screen shows the same text, so the description was written to the
        // database and not only redrawn.
        assertEquals(listOf("Casa / Av. 18 de Julio y Ejido"), rows(open()))

        dialog = editDialog(activity, 0)
        assertEquals("Casa", dialog.findViewById<EditText>(R.id.editText).text.toString())
        dialog.findViewById<EditText>(R.id.editText).setText("Otra")
        // The negative button cancels the edit. The stored description stays "Casa" even though
        // the field now reads "Otra".
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals("Casa", StopDatabase.stop(activity, 101)!!.description)
    }

    @Test
    fun aRowOpensItsStop() {
        StopDatabase.setFavorite(RuntimeEnvironment.getApplication(), 105, true)
        val activity = open()
        // Clicking the only row must start StopActivity with that favourite's stop code, 105, in
        // the CODE extra.
        shadowOf(list(activity)).performItemClick(0)
        val intent = started(activity, StopActivity::class.java)
        assertEquals(105, intent.getIntExtra("CODE", 0))
    }
}
