/*
 * Builds Google Mobile Ads objects from string resources: newRequest initializes the SDK with the
 * app id and then builds a request marked for a fixed list of test devices, and newInterstitialAd
 * creates an interstitial bound to the configured ad unit.
 */
package com.lanbevik.stringface.util

import android.content.Context

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.lanbevik.stringface.R

class AdMobUtil {
    companion object {
        private val TEST_DEVICES = listOf("B3EEABB8EE11C2BE770B684D95219ECB", "1DC00549D5B5834D63CDA1ADB4D68125")

        fun newRequest(context: Context): AdRequest {
            // Runs on every call, so the SDK is initialized again each time a request is built.
            MobileAds.initialize(context, context.resources.getString(R.string.admob_app_id))

            val builder = AdRequest.Builder()
            for (device in TEST_DEVICES) {
                builder.addTestDevice(device)
            }
            return builder.build()
        }

        fun newInterstitialAd(context: Context): InterstitialAd {
            return InterstitialAd(context).apply {
                adUnitId = context.resources.getString(R.string.admob_interstitial_id)
            }
        }
    }
}
