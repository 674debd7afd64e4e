/*
 * Binds one native routine from native-lib; the library loads in the companion's init before any
 * call can reach it.
 */
package com.lanbevik.stringface.img

class SquareWeaver {
    companion object {
        init {
            System.loadLibrary("native-lib")
        }

        external fun getSquares(
            rows: Int, cols: Int,
            gray: ByteArray,
            xs: IntArray, ys: IntArray, ws: IntArray,
            idxStart: Int, idxStop: Int, alpha: Int
        )
    }
}
