/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): an ad service, not served
 * here. AdView is a plain view that shows nothing; loading, pausing, resuming and destroying do
 * nothing.
 */
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

/**
 * A plain View here, where the SDK's AdView is a ViewGroup.
 */
class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    fun loadAd(request: AdRequest) = Unit
    fun pause() = Unit
    fun resume() = Unit
    fun destroy() = Unit
}
