/*
 * Stand-in for OpenCV's Android glue (org.opencv.android.Utils), which the Java OpenCV build lacks:
 * Bitmap <-> Mat copies (RGBA, CV_8UC4) and decoding a resource's bytes into a Mat.
 */
package org.opencv.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfByte
import org.opencv.imgcodecs.Imgcodecs

object Utils {
    fun bitmapToMat(bmp: Bitmap, mat: Mat) {
        val pixels = IntArray(bmp.width * bmp.height)
        bmp.getPixels(pixels, 0, bmp.width, 0, 0, bmp.width, bmp.height)
        val bytes = ByteArray(pixels.size * 4)
        for (i in pixels.indices) {
            val p = pixels[i]
            bytes[4 * i] = Color.red(p).toByte()
            bytes[4 * i + 1] = Color.green(p).toByte()
            bytes[4 * i + 2] = Color.blue(p).toByte()
            bytes[4 * i + 3] = Color.alpha(p).toByte()
        }
        mat.create(bmp.height, bmp.width, CvType.CV_8UC4)
        mat.put(0, 0, bytes)
    }

    /** The Mat has 1 (gray), 3 (RGB) or 4 (RGBA) channels of 8 bits and the bitmap's size. */
    fun matToBitmap(mat: Mat, bmp: Bitmap) {
        val channels = mat.channels()
        val bytes = ByteArray(mat.rows() * mat.cols() * channels)
        mat.get(0, 0, bytes)
        val pixels = IntArray(mat.rows() * mat.cols())
        for (i in pixels.indices) {
            val v = { c: Int -> bytes[i * channels + c].toInt() and 0xFF }
            pixels[i] = when (channels) {
                1 -> Color.rgb(v(0), v(0), v(0))
                3 -> Color.rgb(v(0), v(1), v(2))
                else -> Color.argb(v(3), v(0), v(1), v(2))
            }
        }
        bmp.setPixels(pixels, 0, mat.cols(), 0, 0, mat.cols(), mat.rows())
    }

    fun loadResource(context: Context, resourceId: Int): Mat {
        val bytes = context.resources.openRawResource(resourceId).use { it.readBytes() }
        return Imgcodecs.imdecode(MatOfByte(*bytes), Imgcodecs.IMREAD_UNCHANGED)
    }
}
