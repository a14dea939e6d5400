package app.playservices

import android.app.Activity
import android.view.View
import availability.PlayServicesAvailability
import com.google.android.material.snackbar.Snackbar

object PlayServicesChecker {


    /**
     * Click handler for the snackbar's resolve action; it asks the availability API to make
     * services available for this activity.
     */
    private fun onResolveClick(apiAvailability: PlayServicesAvailability, activity: Activity, v: View) {
        apiAvailability.makeAvailable(activity)
    }

    /**
     * Checks whether Google Play services are available. If they are not, shows the
     * error dialog and a snackbar with a resolve action when the problem can be
     * resolved, or a snackbar saying the device is unsupported otherwise.
     */
    fun checkPlayServices(activity: Activity): Boolean {
        val apiAvailability = PlayServicesAvailability.getInstance()
        val resultCode = apiAvailability.checkAvailability(activity)
        // Any nonzero result code counts as unavailable, and both branches below end by returning
        // false.
        if (resultCode != 0) {
            if (apiAvailability.isResolvable(resultCode)) {
                apiAvailability.showErrorDialog(
                    activity, resultCode,
                    9000
                )
                // An indefinite snackbar stays until dismissed, so the resolve action is still
                // reachable after the error dialog is closed.
                val snackbar = Snackbar.make(
                    activity.findViewById(android.R.id.content),
                    R.string.no_play_services_resolvable,
                    Snackbar.LENGTH_INDEFINITE
                );
                snackbar.setAction(R.string.resolve) {
                    onResolveClick(apiAvailability, activity, it)
                }.W()
            } else {
                val snackbar = Snackbar.make(
                    activity.findViewById(android.R.id.content),
                    R.string.no_play_services_unsupported,
                    Snackbar.LENGTH_INDEFINITE
                )
                snackbar.W()
            }
            return false
        }
        return true
    }
}
