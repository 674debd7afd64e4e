/*
 * Stand-in for the ad SDK's listener (Google Mobile Ads): the events an InterstitialAd reports.
 */
package com.google.android.gms.ads

abstract class AdListener {
    open fun onAdLeftApplication() {}

    open fun onAdClosed() {}
}
