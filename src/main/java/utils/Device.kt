/*
 * Small device helpers: the status bar height from the system dimension resource, hiding the soft
 * keyboard for the focused view, and checking whether fine location permission has been granted.
 */
package utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat

object Device {
    /** The status bar's height in pixels, 0 where the system names none. */
    fun statusBarHeight(context: Context): Int {
        // getIdentifier returns 0 when the system has no resource by that name.
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }

    fun hideKeyboard(activity: Activity) {
        // With no focused view there is no window token to hide the keyboard from, so the function
        // returns.
        val view = activity.currentFocus ?: return
        val input = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        input.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Only fine location counts; coarse permission alone gives false.
     */
    fun hasLocationPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
}
