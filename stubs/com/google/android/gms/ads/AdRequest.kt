/*
 * Stand-in for the ad SDK's request (Google Mobile Ads): no ad service is reached, so the test
 * device ids it is given go nowhere.
 */
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun addTestDevice(deviceId: String): Builder = this

        fun build(): AdRequest = AdRequest()
    }
}
