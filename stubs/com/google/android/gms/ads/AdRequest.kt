/*
 * Stand-in for the ad SDK's request (Google Mobile Ads): it only carries the test device ids.
 */
package com.google.android.gms.ads

class AdRequest private constructor(val testDevices: List<String>) {
    class Builder {
        private val testDevices = ArrayList<String>()

        fun addTestDevice(deviceId: String): Builder {
            testDevices.add(deviceId)
            return this
        }

        fun build(): AdRequest = AdRequest(testDevices.toList())
    }
}
