package app.playservices

import android.app.Activity
import android.view.View
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.snackbar.Snackbar

object PlayServicesChecker {


    /**
     * Click handler for the snackbar's resolve action; it asks the availability API to make
     * services available for this activity.
     */
    private fun onResolveClick(apiAvailability: GoogleApiAvailability, activity: Activity, v: View) {
        apiAvailability.makeGooglePlayServicesAvailable(activity)
    }

    /**
     * Checks whether Google Play services are available. If they are not, shows the
     * error dialog and a snackbar with a resolve action when the problem can be
     * resolved, or a snackbar saying the device is unsupported otherwise.
     */
    fun checkPlayServices(activity: Activity): Boolean {
        val apiAvailability = GoogleApiAvailability.getInstance()
        val resultCode = apiAvailability.isGooglePlayServicesAvailable(activity)
        // Any nonzero result code counts as unavailable, and both branches below end by returning
        // false.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.showErrorDialogFragment(
                    activity, resultCode,
                    9000
                )
                // An indefinite snackbar stays until dismissed, so the resolve action is still
                // reachable after the error dialog is closed.
                Snackbar.make(
                    activity.findViewById(android.R.id.content),
                    R.string.no_play_services_resolvable,
                    Snackbar.LENGTH_INDEFINITE
                ).setAction(R.string.resolve) {
                    onResolveClick(apiAvailability, activity, it)
                }.show()
            } else {
                Snackbar.make(
                    activity.findViewById(android.R.id.content),
                    R.string.no_play_services_unsupported,
                    Snackbar.LENGTH_INDEFINITE
                ).show()
            }
            return false
        }
        return true
    }
}
