/*
 * Stand-in for the ad SDK's entry point (Google Mobile Ads): initialising reaches no service.
 */
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    fun initialize(context: Context, appId: String) {
    }
}
