/*
 * Binds one native routine from native-lib; the library loads in the companion's init before any
 * call can reach it.
 */
package com.lanbevik.stringface.img

class CircleWeaver {
    companion object {
        init {
            System.loadLibrary("native-lib")
        }

        external fun getCircles(
            rows: Int, cols: Int,
            gray: ByteArray,
            xs: IntArray, ys: IntArray, rs: IntArray,
            idxStart: Int, idxStop: Int, alpha: Int
        )
    }
}
