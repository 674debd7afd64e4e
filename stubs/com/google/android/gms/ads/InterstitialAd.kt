/*
 * Stand-in for the ad SDK's full-screen ad (Google Mobile Ads): no ad service is reached. It
 * counts as loaded after loadAd; show() counts as shown and closed at once, so it clears loaded
 * and reports onAdClosed to the listener.
 */
package com.google.android.gms.ads

import android.content.Context

class InterstitialAd(private val context: Context) {
    var adUnitId: String? = null
    var isLoaded = false
        private set
    private var listener: AdListener? = null

    fun setAdListener(listener: AdListener) {
        this.listener = listener
    }

    fun loadAd(request: AdRequest) {
        isLoaded = true
    }

    fun show() {
        if (!isLoaded) return
        isLoaded = false
        listener?.onAdClosed()
    }
}
