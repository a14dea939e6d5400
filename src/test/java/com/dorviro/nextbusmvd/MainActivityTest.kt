/*
 * Tests MainActivity's search box, navigation drawer, location prompt and ad banner under
 * Robolectric, with the app pointed at the local transit server before each activity is built.
 * start() resets the Features flag that records whether the location prompt was asked, grants fine
 * location and sets touch mode. As a result, each test begins with the prompt showing and the
 * results list hidden. Search results arrive from network requests, so the search tests poll with
 * waitUntil. The drawer tests drive the drawer's slide by hand through settle().
 */
package com.dorviro.nextbusmvd

import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.*
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import app.transit.Route
import com.google.android.material.navigation.NavigationView
import features.Features
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import androidx.test.platform.app.InstrumentationRegistry
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var activity: MainActivity
    /**
     * These are getters rather than stored fields, so each access looks the view up on whichever
     * activity start() built for the current test.
     */
    private val search get() = activity.findViewById<EditText>(R.id.SearchAutoCompleteTextView)
    private val results get() = activity.findViewById<ListView>(R.id.authcompleteListView)
    private val drawer get() = activity.findViewById<DrawerLayout>(R.id.drawerLayout)

    @Before
    fun start() {
        TestServer.start()
        // The flag lives on the Features object rather than on an activity, so it is reset by
        // reflection. Otherwise a value left by an earlier test could stop the prompt from
        // showing, and the location tests would find no dialog.
        Features::class.java.getDeclaredField("locationDialogAsked").apply { isAccessible = true }.setBoolean(Features, false)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.GONE, results.visibility)
    }

    /**
     * A missing adapter counts as no rows, so this can be polled before any search has set one.
     * Each row reads as line label, a space, then route label, for example "121 Ciudad Vieja →
     * Pocitos".
     */
    private fun rows(): List<String> = (0 until (results.adapter?.count ?: 0)).map {
        val row = results.adapter.getView(it, null, results)
        row.findViewById<TextView>(R.id.lineLabel).text.toString() + " " + row.findViewById<TextView>(R.id.routeLabel).text
    }

    @Test
    fun lineSearchShowsVariantsAndOpensTheRoute() {
        search.setText("121")
        // Results come back asynchronously, so the test waits for a non-empty list instead of
        // reading at once.
        waitUntil { rows().isNotEmpty() }
        assertEquals(listOf("121 Ciudad Vieja → Pocitos", "121 Pocitos → Ciudad Vieja"), rows())

        shadowOf(results).performItemClick(0)
        val intent = started(activity, RouteActivity::class.java)
        assertEquals(Route(1211, "Pocitos", "121"), intent.getParcelableExtra<Route>("route_arg"))
    }

    @Test
    fun placeSearchAndClearingTheBox() {
        search.setText("tres cruces")
        waitUntil { rows().isNotEmpty() }
        assertEquals(listOf("181 Tres Cruces → Ciudad Vieja", "405 Aduana → Tres Cruces"), rows())

        // With the server gone, only a request could fail: clearing asks none.
        TestServer.down()
        search.setText("")
        waitUntil { rows().isEmpty() }
        // The pause leaves time for a request to fail and raise a snackbar if one had been sent,
        // so a null result here shows that none was.
        Thread.sleep(700)
        assertNull(snackbarText(activity))
    }

    @Test
    fun failedSearchShowsTheError() {
        TestServer.down()
        search.setText("121")
        // Nothing listens on the port, so the search request fails and the error snackbar appears.
        // snackbarText then lets that snackbar time out, so it does not hold up later ones.
        waitUntil { snackbarText(activity) == activity.getString(R.string.error_api) }

        // With the server back, a new search must still return rows, so one failure does not leave
        // the search unusable.
        TestServer.start()
        search.setText("405")
        waitUntil { rows().isNotEmpty() }
    }

    /** Runs the drawer's slide to its end, as the frames that draw it would. */
    private fun settle() = repeat(50) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
        drawer.computeScroll()
    }

    @Test
    fun searchModeAndBack() {
        val button = activity.findViewById<ImageButton>(R.id.buttonMain)
        // Focusing the box enters search mode. The results list shows, the drawer is locked shut,
        // and the main button turns into a back arrow.
        search.requestFocus()
        assertEquals(View.VISIBLE, results.visibility)
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START))
        assertEquals(R.drawable.ic_arrow_back_black, shadowOf(button.drawable).createdFromResId)

        button.performClick()
        assertEquals(View.GONE, results.visibility)
        assertEquals(R.drawable.ic_search_black, shadowOf(button.drawable).createdFromResId)

        search.requestFocus()
        // Back while the box has focus leaves search mode and unlocks the drawer, instead of
        // finishing the activity.
        activity.onBackPressed()
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START))

        // Outside search mode, the same button opens the drawer.
        button.performClick()
        settle()
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        // Back first closes an open drawer; only the following back finishes the activity.
        activity.onBackPressed()
        settle()
        assertTrue(!drawer.isDrawerOpen(GravityCompat.START) && !activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun drawerItems() {
        val menu = activity.findViewById<NavigationView>(R.id.navigationView).menu
        val packages = shadowOf(activity.packageManager)
        // Each intent is registered with a resolving activity in the shadow package manager. That
        // way, the feedback and website actions see an app able to handle them.
        for ((intent, app) in listOf(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")) to "mail", Intent(Intent.ACTION_VIEW, Uri.parse(Features.websiteUrl())) to "web")) {
            packages.addResolveInfoForIntent(intent, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = app; name = app } })
        }

        menu.performIdentifierAction(R.id.navFeedback, 0)
        val mail = shadowOf(activity).nextStartedActivity
        // Action and recipient are compared as one pair, and the mail intent must carry exactly
        // one address.
        assertEquals(Intent.ACTION_SENDTO to "contact@support.example", mail.action to mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())

        menu.performIdentifierAction(R.id.navVisitWebsite, 0)
        assertEquals(Uri.parse(Features.websiteUrl()), shadowOf(activity).nextStartedActivity.data)

        menu.performIdentifierAction(R.id.navFavorites, 0)
        started(activity, FavoritesListActivity::class.java)

        menu.performIdentifierAction(R.id.navAbout, 0)
        // About opens a dialog rather than an activity, so it is read from ShadowDialog. Its text
        // must mention the support domain and use LinkMovementMethod so links can be tapped.
        val about = ShadowDialog.getLatestDialog() as AlertDialog
        val text = about.findViewById<TextView>(R.id.aboutDescription)!!
        assertTrue(text.text.contains("support.example"))
        assertTrue(text.movementMethod is android.text.method.LinkMovementMethod)
    }

    @Test
    fun locationDialogShowsOncePerStart() {
        // The prompt is already showing, because start() cleared the flag before building the
        // activity.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.location_message), dialog.findViewById<TextView>(android.R.id.message)!!.text)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        // Declining dismisses the prompt and starts no activity.
        assertTrue(!dialog.isShowing && shadowOf(activity).nextStartedActivity == null)

        ShadowDialog.reset()
        // A second MainActivity in the same test sees the flag the first one set, so no prompt
        // appears again.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun locationDialogOpensTheSettings() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val settings = shadowOf(activity).nextStartedActivity
        // Accepting starts an ACTION_VIEW intent whose data is Features.locationSettingsUri().
        assertEquals(Intent.ACTION_VIEW to Features.locationSettingsUri(), settings.action to settings.data)
    }

    @Test
    fun adHidesWhileTheDrawerMoves() {
        val ad = activity.findViewById<View>(R.id.adView)
        assertEquals(View.VISIBLE, ad.visibility)
        // Passing false opens and closes the drawer without animation. The ad's visibility can
        // therefore be checked at once, with no settle step.
        drawer.openDrawer(GravityCompat.START, false)
        assertEquals(View.GONE, ad.visibility)
        drawer.closeDrawer(GravityCompat.START, false)
        assertEquals(View.VISIBLE, ad.visibility)
    }
}
