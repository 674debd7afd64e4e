/*
 * Binds one native routine from native-lib, loaded in the companion's init, taking image and mask
 * bytes, point arrays, lines and an index range.
 */
package com.lanbevik.stringface.img

class LineWeaver {
    companion object {
        init {
            System.loadLibrary("native-lib")
        }

        external fun getLines(
            rows: Int, cols: Int,
            gray: ByteArray,
            contourMask: ByteArray,
            px: FloatArray, py: FloatArray,
            lines: IntArray,
            lineIdxStart: Int, lineIdxStop: Int,
            lineAlpha: Int
        ) : Unit
    }
}
