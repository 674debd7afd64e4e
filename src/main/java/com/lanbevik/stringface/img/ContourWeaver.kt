/*
 * Binds one native routine from native-lib, loaded in the companion's init, taking parallel x, y,
 * size and radian arrays with an index range.
 */
package com.lanbevik.stringface.img

class ContourWeaver {
    companion object {
        init {
            System.loadLibrary("native-lib")
        }

        external fun getContours(
            gWidth: Int, gHeight: Int,
            gray: ByteArray,
            cWidth: Int, cHeight: Int,
            cx: FloatArray, cy: FloatArray,
            xs: IntArray, ys: IntArray, sizes: IntArray,
            radians: FloatArray,
            idxStart: Int, idxStop: Int,
            alpha: Int
        )
    }
}
