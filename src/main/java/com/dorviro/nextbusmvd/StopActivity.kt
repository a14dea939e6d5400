package com.dorviro.nextbusmvd

import app.ui.adapters.LinePagerAdapter
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.activity.viewModels
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import config.AppConfig
import app.ui.dialog.TimeDialogFragment
import app.ui.fragments.RoutePageFragment
import app.transit.DepartureTime
import app.routes.StopViewModel

class StopActivity : AppCompatActivity()
  , TimeDialogFragment.OnTimeSetListener
  , SwipeRefreshLayout.OnChildScrollUpCallback
{
  private val viewModel: StopViewModel by viewModels()
  private val swipeRefreshLayout: SwipeRefreshLayout by lazy {
    findViewById<SwipeRefreshLayout>(R.id.activity_stop_swipe_refresh_layout)
  }

  private val viewPager: ViewPager by lazy {
    findViewById<ViewPager>(R.id.activity_stop_viewpager)
  }

  private var adView: AdView? = null

  private fun toggleFavorite() {
    viewModel.toggleFavorite()

    // The message is chosen from the stop value read after the toggle. A null stop counts as not
    // favorite.
    val message = if (viewModel.stop().value?.isFavorite == true)
      R.string.stop_message_favorite_added
    else
      R.string.stop_message_favorite_removed

    showSnackbar(message)
  }

  private fun setupListeners() {
    // The data loading feature is initiated by pulling down on the list.
    // In this activity, it may be that the user is not using the active tab
    // (the one for which we initiate a scroll) but rather the other tab.
    // So we listen to onRefresh here, and not depend on fragment specific logic.
    swipeRefreshLayout.setOnRefreshListener {
      viewModel.refresh()
    }
    // It is still the fragment that determines whether the ViewPager can be
    // scrolled, tough.
    swipeRefreshLayout.setOnChildScrollUpCallback(this)

    // adView stays null when ads are off or the layout has no ad view, which makes the pause,
    // resume and destroy calls do nothing.
    if (AppConfig.ENABLE_ADS) {
      adView = findViewById<AdView>(R.id.ad_view_)
      adView?.loadAd(AdRequest.Builder().build())
    }

    viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
      override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
      override fun onPageScrollStateChanged(state: Int) {}
      override fun onPageSelected(position: Int) {
        // Leave the enabled state alone while a refresh is ongoing.
        if (!swipeRefreshLayout.isRefreshing) {
          // Only enable swipe refresh on the first tab
          swipeRefreshLayout.isEnabled = position == 0
        }
      }
    })
  }

  private fun showSnackbar(@StringRes messageRes: Int) {
    Snackbar
      .make(swipeRefreshLayout, messageRes, Snackbar.LENGTH_LONG)
      .show()
  }

  override fun onTimeSet(timeInfo: DepartureTime) {
    viewModel.setTimeInfo(timeInfo)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(R.layout.activity_stop)

    // Set up refresh, ads and page change listeners
    setupListeners()

    // Obtain the VM instance. It will outlive our activity.
    viewModel.stop()
      .observe(this) { stop ->
        if (stop == null) return@observe

        supportActionBar            // Toolbar
          ?.setDisplayHomeAsUpEnabled(true)
        supportActionBar
          ?.setTitle(stop.streetName)
        supportActionBar
          ?.setSubtitle("y ${stop.streetNumber}")
        // Each non-null stop value builds a new adapter from its lines, so the tabs always match
        // the latest stop.
        viewPager.adapter = LinePagerAdapter(
          supportFragmentManager,
          stop.lines,
          "${stop.code}"
        )
        // This runs after the adapter is set so the tabs are built from the new adapter's pages.
        findViewById<TabLayout>(R.id.activity_stop_tablayout)
          .setupWithViewPager(viewPager)

        // Also show/hide favorite icon in menu
        invalidateOptionsMenu()
      }

    //
    // Listen to activity specific events (and react to that)
    //

    // Enable swipe refresh indicator
    viewModel.refreshing()
      .observe(this) { refreshing ->
        swipeRefreshLayout.setRefreshing(refreshing)
      }

    // Time mode has changed. Update the UI to reflect this.
    viewModel.timeInfoUpdates()
      .observe(this) {
        // This re-runs onPrepareOptionsMenu, which reads the current time mode.
        invalidateOptionsMenu()
      }

    // Show message that no lines were found when there are no such lines
    // on the current stop.
    viewModel.lines()
      .observe(this) { lines ->
        if (lines.isEmpty()) {
          showSnackbar(R.string.stop_message_no_lines)
        }
      }

    // Show message that route list has been updated
    viewModel.updated()
      .observe(this) { isUpdated ->
        if (isUpdated) {
          // Clearing the flag keeps the message from showing again when LiveData re-delivers the
          // last value to a new observer, such as after rotation.
          showSnackbar(R.string.network_message_update_successful)

          // Reset updated status
          viewModel.resetUpdated()
        }
      }
  }

  override fun onCreateOptionsMenu(menu: Menu?): Boolean {
    menuInflater.inflate(R.menu.activity_stop, menu)
    return true
  }

  // The ad is released before super, matching onPause. onResume resumes it after super.
  override fun onDestroy() {
    adView?.destroy()
    super.onDestroy()
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    when (item.itemId) {
      android.R.id.home -> {
        onBackPressed()
      }
      R.id.favorite -> {
        toggleFavorite()
      }
      R.id.menu_activity_stop_time_select -> {
        // The chosen time comes back through onTimeSet, since this activity implements the
        // listener.
        TimeDialogFragment.FACTORY
          .newInstance(viewModel.timeInfo())
          .show(supportFragmentManager, "timeDialog")
      }
      else -> return super.onOptionsItemSelected(item)
    }
    // True marks the three handled items. Any other id falls through to super.
    return true
  }

  override fun onPause() {
    adView?.pause()
    super.onPause()
  }

  override fun onPrepareOptionsMenu(menu: Menu): Boolean {

    val favorite = menu.findItem(R.id.favorite)
    val timeSelect = menu.findItem(R.id.menu_activity_stop_time_select)

    // Set favorite menu item icon/text
    val isFavorite = viewModel.stop().value?.isFavorite == true
    favorite.icon = ContextCompat.getDrawable(this, if (isFavorite)
      R.drawable.ic_star_24dp
    else
      R.drawable.ic_star_border_24dp)
    favorite.setTitle(if (isFavorite) R.string.route_menu_favorite else R.string.route_menu_nofavorite)

    // Set time (mode) select menu item icon/text

    // Get the selected mode. It can change while our activity is alive.
    val timeMode = viewModel.timeInfo()

    // Set the icon image
    if (timeMode.useCurrentTime)
      timeSelect.icon = ContextCompat.getDrawable(this, R.drawable.ic_access_time_24dp)
    else {
      // Set text of time-widget
      timeSelect.setTitle(timeMode.formatLabel(this))

      // Remove icon image if we show text instead
      timeSelect.icon = null
    }

    return super.onPrepareOptionsMenu(menu)
  }

  override fun onResume() {
    super.onResume()
    adView?.resume()
  }

  // Returning true blocks the pull-to-refresh gesture. When no view carries the active tab's tag,
  // for example before the page is created, this returns false and the pull can start a refresh.
  override fun canChildScrollUp(parent: SwipeRefreshLayout, view: View?): Boolean {
    // Get the active tab specific view
    val tag = RoutePageFragment.TAGS.tagFor(viewPager.currentItem)
    // Only views tagged with RoutePageFragment.TAGS.tagFor(position) are found, so each page must
    // tag its scrolling view that way.
    val activeView = viewPager.findViewWithTag<View>(tag)

    // Can it scroll up? Then we cannot be at top.
    return activeView != null && activeView.canScrollVertically(-1)
  }
}
