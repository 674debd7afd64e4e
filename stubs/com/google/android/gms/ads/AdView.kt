/*
 * Stand-in for the ad SDK's banner view (Google Mobile Ads): an empty view that takes a request
 * and shows nothing.
 */
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    fun loadAd(request: AdRequest) {
    }
}
