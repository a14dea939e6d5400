/*
 * Tests StopActivity against the stop database filled before each test. The screen has one tab per
 * line plus an all-lines tab, a favourite star, a time picker, and pull-to-refresh. open() waits
 * until StopViewModel has finished refreshing and the first page's list exists, so tests can read
 * rows straight away. page() finds a tab's ListView by the tag that RoutePageFragment.tagFor gives
 * it. menu() builds a fresh options menu to read the star and clock items as they stand after each
 * action.
 */
package com.dorviro.nextbusmvd

import android.app.AlertDialog
import android.content.Intent
import android.view.Menu
import android.widget.*
import androidx.appcompat.view.menu.MenuBuilder
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import app.routes.StopViewModel
import app.transit.*
import app.ui.dialog.TimeDialogFragment
import app.ui.fragments.RoutePageFragment
import com.dorviro.nextbusmvd.db.StopDatabase
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StopActivityTest {
    @Before
    fun stops() = downloadStops(RuntimeEnvironment.getApplication())

    private fun open(code: Int): StopActivity {
        val activity = Robolectric.buildActivity(StopActivity::class.java, Intent().putExtra("CODE", code)).setup().get()
        // Both conditions must hold, loaded data and a created page-0 list, because every test
        // reads its rows from that list.
        waitUntil { viewModel(activity).refreshing().value == false && page(activity, 0) != null }
        return activity
    }

    private fun viewModel(activity: StopActivity) = ViewModelProvider(activity)[StopViewModel::class.java]

    private fun page(activity: StopActivity, position: Int) =
        activity.findViewById<ViewPager>(R.id.activity_stop_viewpager).findViewWithTag<ListView>(RoutePageFragment.tagFor(position))

    /**
     * Items are cast to Schedule, so a page whose adapter holds anything else fails here.
     */
    private fun rows(list: ListView) = (0 until list.adapter.count).map { list.adapter.getItem(it) as Schedule }

    private fun menu(activity: StopActivity): Menu =
        MenuBuilder(activity).also { activity.onCreateOptionsMenu(it); activity.onPrepareOptionsMenu(it) }

    @Test
    fun titleTabsTheNextBusesAndTheirRoutes() {
        val activity = open(103)
        assertEquals("Av. 18 de Julio", activity.supportActionBar!!.title)
        assertEquals("y Río Negro", activity.supportActionBar!!.subtitle)
        val tabs = activity.findViewById<TabLayout>(R.id.activity_stop_tablayout)
        assertEquals(listOf("TODOS", "121", "D1"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })

        val all = page(activity, 0)
        assertEquals(setOf("121", "D1"), rows(all).map { it.line }.toSet())
        val first = rows(all).first()
        val row = all.adapter.getView(0, null, all)
        assertEquals(first.destination, row.findViewById<TextView>(R.id.destination).text)
        // The duration text follows three cases. An eta of 0 shows the unknown string. Any other
        // eta shows minutes, so 3 gives "3 min". No eta falls back to the scheduled time from
        // formatTime().
        val expected = first.eta?.let { if (it == 0) activity.getString(R.string.unknown) else "$it min" } ?: first.formatTime()
        assertEquals(expected, row.findViewById<TextView>(R.id.duration).text)

        // Moving to the third tab makes the pager create that page, so the test waits for it
        // before reading.
        activity.findViewById<ViewPager>(R.id.activity_stop_viewpager).currentItem = 2
        waitUntil { page(activity, 2) != null }
        assertEquals(setOf("D1"), rows(page(activity, 2)).map { it.line }.toSet())

        // A row opens the route screen for that trip.
        shadowOf(all).performItemClick(0)
        val intent = started(activity, RouteActivity::class.java)
        // The route extra is derived from the clicked schedule by Route.fromSchedule, and the
        // schedule itself is sent as well.
        assertEquals(Route.fromSchedule(first), intent.getParcelableExtra<Route>("route_arg"))
        assertEquals(first, intent.getParcelableExtra<Schedule>("schedule_arg"))
    }

    @Test
    fun pullingDownReloadsAndShowsTheUpdateMessage() {
        val activity = open(103)
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.activity_stop_swipe_refresh_layout)
        // SwipeRefreshLayout has no public way to fire its listener. So the private mListener
        // field is read by reflection and called as a pull would call it.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitUntil { snackbarText(activity) == activity.getString(R.string.network_message_update_successful) }
        // updated() reads false after the success message has shown, so one refresh gives one
        // message.
        assertEquals(false, viewModel(activity).updated().value)
    }

    @Test
    fun theStarMarksAndUnmarksTheFavourite() {
        val activity = open(103)
        shadowOf(activity).clickMenuItem(R.id.favorite)
        assertEquals(activity.getString(R.string.stop_message_favorite_added), snackbarText(activity))
        assertTrue(StopDatabase.stop(activity, 103)!!.isFavorite)

        // A second screen for the same stop reads the favourite from the database and shows the
        // filled star and its title.
        val again = open(103)
        val favorite = menu(again).findItem(R.id.favorite)
        assertEquals(R.drawable.ic_star_24dp, shadowOf(favorite.icon).createdFromResId)
        assertEquals(again.getString(R.string.route_menu_favorite), favorite.title)

        shadowOf(again).clickMenuItem(R.id.favorite)
        assertEquals(again.getString(R.string.stop_message_favorite_removed), snackbarText(again))
        // Unmarking swaps the icon back to the outline star.
        assertEquals(R.drawable.ic_star_border_24dp, shadowOf(menu(again).findItem(R.id.favorite).icon).createdFromResId)
    }

    private fun timeDialog(activity: StopActivity): AlertDialog {
        shadowOf(activity).clickMenuItem(R.id.menu_activity_stop_time_select)
        // Idling commits the dialog fragment so it can be found by its tag.
        idle()
        return (activity.supportFragmentManager.findFragmentByTag("timeDialog") as TimeDialogFragment).dialog as AlertDialog
    }

    @Test
    fun theClockChoosesTheTimeAndDayType() {
        val activity = open(103)
        var dialog = timeDialog(activity)
        val picker = dialog.findViewById<TimePicker>(R.id.time_picker)
        // The picker opens on the view model's current hour.
        assertEquals(viewModel(activity).timeInfo().hour, picker.hour)
        picker.hour = 8
        picker.minute = 0
        // Each radio button carries its option as a string tag. "0" selects the day type that
        // schedules then report as dayType 0 and that the menu titles Hábil.
        dialog.findViewById<RadioGroup>(R.id.time_options).findViewWithTag<android.widget.RadioButton>("0").isChecked = true
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()

        // Every row must now have day type 0 and a time of at least 800, the 8:00 chosen in the
        // picker.
        waitUntil { rows(page(activity, 0)).all { it.dayType == 0 && it.time >= 800 } }
        val item = menu(activity).findItem(R.id.menu_activity_stop_time_select)
        // A chosen time replaces the clock icon with a title made of the time and the day type.
        assertEquals("08:00 Hábil", item.title)
        assertNull(item.icon)

        dialog = timeDialog(activity)
        // The negative button goes back to the current time, which brings back the clock icon.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(viewModel(activity).timeInfo().useCurrentTime)
        assertEquals(R.drawable.ic_access_time_24dp, shadowOf(menu(activity).findItem(R.id.menu_activity_stop_time_select).icon).createdFromResId)
    }

    @Test
    fun noSchedulesShowsTheNoLinesMessage() {
        val activity = open(107)
        // The last trips pass stop 107 before 23:59.
        viewModel(activity).setTimeInfo(DepartureTime(23, 59, 0, false))
        // With no trips after that time, the screen shows the no-lines snackbar.
        waitUntil { snackbarText(activity) == activity.getString(R.string.stop_message_no_lines) }
    }
}
