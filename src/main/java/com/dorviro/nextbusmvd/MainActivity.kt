/*
 * Runs the main screen: a map fragment, a navigation drawer, an optional banner ad and a route
 * search box. Typed text goes through an Rx pipeline (debounce, SearchTextExtractor,
 * StopSearchMapper) into an ItemAdapter on the results list, and tapping a result opens
 * RouteActivity. The drawer's lock mode also serves as the search-mode flag. Focusing the box
 * locks the drawer closed, and the action button and back key check that lock to choose between
 * leaving search and acting on the drawer.
 */
package com.dorviro.nextbusmvd

import config.AppConfig
import features.Features
import prefs.Prefs
import app.transit.Route
import app.transit.RouteInfo
import app.text.events.afterTextChangeEvents
import utils.Device
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import app.ui.adapters.ItemAdapter
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.text.HtmlCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * These four getters call findViewById on every access instead of caching, so they only work
     * after setContentView.
     */
    private val actionButton: ImageButton
        get() = findViewById<ImageButton>(R.id.buttonMain)

    private val autocompleteEditText: EditText
        get() = findViewById<EditText>(R.id.SearchAutoCompleteTextView)

    private val resultsListView: ListView
        get() = findViewById<ListView>(R.id.authcompleteListView)

    private val drawerLayout: DrawerLayout
        get() = findViewById<DrawerLayout>(R.id.drawerLayout)
    private var mapFragment: MapFragment? = null
    private var searchSubscription: Disposable? = null

    /**
     * Stays null when ads are disabled, which makes every adView call below a no-op.
     */
    private var adView: AdView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setUpNavigationDrawer()

        showLocationDialog()
        initAds()
        // An offset of 0 means the drawer is fully closed, so the ad is resumed and shown. Any
        // other offset, even mid-slide, pauses and hides it.
        drawerLayout.addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                if (slideOffset == 0.0f) {
                    adView?.resume()
                    adView?.visibility = View.VISIBLE
                } else {
                    adView?.pause()
                    adView?.visibility = View.GONE
                }
            }

            override fun onDrawerOpened(drawerView: View) = Unit
            override fun onDrawerClosed(drawerView: View) = Unit
            override fun onDrawerStateChanged(newState: Int) = Unit
        })

        mapFragment = supportFragmentManager.findFragmentById(R.id.map) as MapFragment
        val toolbar = findViewById<View>(R.id.toolbar)
        // Top padding equal to the status bar height keeps the toolbar content below the status
        // bar.
        toolbar.setPadding(0, Device.statusBarHeight(this), 0, 0)

        // Enters search mode, and resetSearch undoes all three steps. Only gaining focus is
        // handled, so losing focus alone leaves search mode on.
        autocompleteEditText.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                resultsListView.visibility = View.VISIBLE
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
                actionButton.setImageResource(R.drawable.ic_arrow_back_black)
            }
        }
        resultsListView.setOnItemClickListener { _, _, position, _ ->
            val adapter = resultsListView.adapter as ItemAdapter
            // A null item is ignored. The route is passed as the "route_arg" extra.
            val item = adapter.getItem(position) ?: return@setOnItemClickListener
            val intent = Intent(this, RouteActivity::class.java)
            intent.putExtra("route_arg", Route.fromRouteInfo(item))
            startActivity(intent)
        }
        actionButton.setOnClickListener {
            // Any lock mode other than unlocked means search mode, where the button shows a back
            // arrow and leaves search. Otherwise it opens the drawer.
            if (drawerLayout.getDrawerLockMode(GravityCompat.START) != DrawerLayout.LOCK_MODE_UNLOCKED)
                resetSearch()
            else
                drawerLayout.openDrawer(GravityCompat.START)
        }

        val textChanges = autocompleteEditText.afterTextChangeEvents()
        // Emits only after 500 ms without edits, so quickly typing four letters yields one search
        // instead of four.
        val debounced = textChanges.debounce(500, TimeUnit.MILLISECONDS)
        val keywords = debounced.map(SearchTextExtractor)

        // switchMap drops the previous search when new keywords arrive, so a slow reply for older
        // text cannot overwrite results for newer text.
        val searchResults: Observable<List<RouteInfo>> =
            keywords.switchMap { text ->
                // A failed search shows the snackbar and ends only itself, so later typing searches.
                Observable.wrap(StopSearchMapper(text)).observeOn(AndroidSchedulers.mainThread())
                    .doOnError { Snackbar.make(autocompleteEditText, R.string.error_api, Snackbar.LENGTH_LONG).show() }
                    .onErrorResumeWith(Observable.empty())
            }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        // Each result list gets a fresh adapter, so a blank query's empty list clears the results.
        // This error handler only sees failures outside the per-search stream, because failures
        // inside it complete empty.
        searchSubscription = searchResults.subscribe(
            { data ->
                val adapter = ItemAdapter(this, data)
                resultsListView.adapter = adapter
                adapter.notifyDataSetChanged()
            },
            {
                Snackbar.make(autocompleteEditText, R.string.error_api, Snackbar.LENGTH_LONG).show()
            }
        )
    }

    private fun resetSearch() {
        Device.hideKeyboard(this)
        resultsListView.visibility = View.GONE
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        // The focus listener only reacts to gaining focus, so clearing it lets the next tap on the
        // box enter search mode again.
        autocompleteEditText.clearFocus()
        actionButton.setImageResource(R.drawable.ic_search_black)
    }

    private fun initAds() {
        // Ads load only when both the feature flag and the build config allow them.
        if (Features.adsAllowed() && AppConfig.ENABLE_ADS) {
            adView = findViewById(R.id.adView)
            adView?.loadAd(AdRequest.Builder().build())
        }
    }

    override fun onResume() {
        super.onResume()
        // Rebuilt on every resume so the checked item and the map-mode switch match stored
        // preferences after returning from another screen.
        setUpNavigationDrawer()
        adView?.resume()
    }

    override fun onPause() {
        adView?.pause()
        super.onPause()
    }

    override fun onDestroy() {
        // Disposing stops debounced searches from delivering results to a destroyed activity's
        // views.
        searchSubscription?.dispose()
        adView?.destroy()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Back leaves search mode first, then closes an open drawer, and only then falls back to
        // the default behaviour.
        if (drawerLayout.getDrawerLockMode(GravityCompat.START) != DrawerLayout.LOCK_MODE_UNLOCKED) {
            resetSearch()
        } else if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    private fun setUpNavigationDrawer() {
        val navigationView = findViewById<NavigationView>(R.id.navigationView)
        navigationView.setNavigationItemSelectedListener(this)
        navigationView.setCheckedItem(R.id.navHome)
        val versionName = resources.getString(R.string.drawer_header_text, "1.2.10", 43)
        navigationView.getHeaderView(0).findViewById<TextView>(R.id.navigationDrawerHeaderTextView).text = versionName

        val mapModeItem = navigationView.menu.findItem(R.id.navMapMode)
        val mapModeSwitch = mapModeItem.actionView as SwitchCompat
        // On the first call the stored value is applied before any listener is attached, so
        // restoring it does not trigger applyDisplayMode.
        mapModeSwitch.isChecked = Prefs(this).isMapModeEnabled()
        mapModeSwitch.setOnCheckedChangeListener { _, enabled ->
            drawerLayout.closeDrawer(GravityCompat.START)
            mapFragment?.applyDisplayMode(enabled)
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Home does nothing beyond the drawer close below. Returning true marks the item as
        // selected.
        when (item.itemId) {
            R.id.navHome -> Unit
            R.id.navFavorites -> startActivity(Intent(this@MainActivity, FavoritesListActivity::class.java))
            R.id.navFeedback -> sendFeedbackEmail()
            R.id.navAbout -> showAboutDialog()
            R.id.navVisitWebsite -> openUrl(Features.websiteUrl())
        }
        drawerLayout.closeDrawer(GravityCompat.START)
        return true
    }

    private fun sendFeedbackEmail() {
        // ACTION_SENDTO with a bare mailto: URI limits handlers to email apps. The resolveActivity
        // check skips the launch when none can handle it.
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.data = Uri.parse("mailto:")
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("contact@support.example"))
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        }
    }

    private fun showAboutDialog() {
        val view = layoutInflater.inflate(R.layout.dialog_about, null)
        val textView = view.findViewById<TextView>(R.id.aboutDescription)
        // Legacy HTML mode renders the text's markup, and LinkMovementMethod makes its links
        // tappable.
        textView.text = HtmlCompat.fromHtml(getString(R.string.about_text), HtmlCompat.FROM_HTML_MODE_LEGACY)
        textView.movementMethod = LinkMovementMethod.getInstance()
        AlertDialog.Builder(this)
                .setTitle(R.string.about_title)
                .setView(view)
                .setPositiveButton(android.R.string.ok) { _, _ -> }
                .create()
                .show()
    }

    private fun openUrl(url: String) =
        startIfResolvable(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    /**
     * Returns Unit when the intent was started and null when no activity resolves it. openUrl
     * passes this through, and its caller ignores it.
     */
    private fun startIfResolvable(intent: Intent): Unit? =
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        } else {
            null
        }

    private fun showLocationDialog() {
        // The positive button opens the location settings URI, and cancel just dismisses.
        if (Features.shouldShowLocationDialog()) {
            AlertDialog.Builder(this)
                    .setMessage(R.string.location_message)
                    .setPositiveButton(R.string.location_positive_button) { _, _ ->
                        startActivity(Intent(Intent.ACTION_VIEW, Features.locationSettingsUri()))
                    }
                    .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
                    .create()
                    .show()
        }
    }
}
