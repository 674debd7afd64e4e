/*
 * Stand-in for OpenCV's Android loader: on this host the Java OpenCV build (org.openpnp) loads
 * its own native library.
 */
package org.opencv.android

object OpenCVLoader {
    fun initDebug(): Boolean {
        nu.pattern.OpenCV.loadLocally()
        return true
    }
}
