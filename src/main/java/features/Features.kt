package features

import android.net.Uri

object Features {
    /**
     * MainActivityTest resets this flag by reflection using this exact name, so renaming it breaks
     * those tests.
     */
    private var locationDialogAsked = false

    fun adsAllowed(): Boolean = true

    fun websiteUrl(): String = "https://support.example/"

    /** True the first time it is asked in a run of the app, so the dialog shows once per start. */
    @Synchronized
    fun shouldShowLocationDialog(): Boolean = !locationDialogAsked.also { locationDialogAsked = true }

    /** The page that explains how to turn location on. */
    fun locationSettingsUri(): Uri = Uri.parse(websiteUrl() + "location")
}
