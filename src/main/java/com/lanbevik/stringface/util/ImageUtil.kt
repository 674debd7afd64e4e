/*
 * Loads, orients and converts images: loadImageUri copies the URI's content to a temporary file to
 * read EXIF orientation, decodes a downsampled bitmap from the URI and rotates it to match, while
 * the remaining helpers prepare canvases and OpenCV matrices.
 */
package com.lanbevik.stringface.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.media.ExifInterface
import android.net.Uri

import java.io.File
import kotlin.math.max

import org.opencv.android.Utils
import org.opencv.core.Mat
import org.opencv.imgproc.Imgproc
import org.opencv.photo.Photo

class ImageUtil {
    companion object {
        /**
         * Target bound for both width and height when choosing the sample size.
         */
        private const val MAX_IMG_SIZE = 720

        fun getDisplayDensity(context: Context): Float {
            // Densities below 1, such as 0.75, are reported as 1.
            return max(context.resources.displayMetrics.density, 1f)
        }

        fun loadImageResource(context: Context, imageId: Int): Bitmap {
            val options = BitmapFactory.Options().apply {
                // Turning off scaling decodes the resource at its stored pixel size rather than
                // adjusting it for screen density.
                inScaled = false
            }
            return BitmapFactory.decodeResource(context.resources, imageId, options)
        }

        fun loadImageUri(context: Context, uri: Uri, tmpExifFile: File): Bitmap? {
            // the EXIF orientation can only be read from a file path
            val file = FileUtil.saveUriToFile(context, uri, tmpExifFile)
            if (file != null) {
                // Decoding reads the URI again, not the copied file, which serves only for the
                // EXIF lookup.
                val bitmap = decodeSampledBitmapFromUri(context, uri, MAX_IMG_SIZE, MAX_IMG_SIZE)
                val orientation = ExifInterface(file.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                // Orientations without a rotation, such as flips, map to 0 degrees and still yield
                // a redrawn copy.
                if (orientation != ExifInterface.ORIENTATION_NORMAL) {
                    val degrees = exifToDegrees(orientation)
                    val matrix = Matrix()
                    matrix.preRotate(degrees.toFloat())
                    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                } else {
                    return bitmap
                }
            } else {
                return null
            }
        }

        /**
         * Doubles the sample size while both halved dimensions stay at or above the target, so the
         * result keeps at least the requested size; a 3000x2000 image with 720 gives halves
         * 1500x1000, size 2 passes, then 750x500 fails the height test, so 2 is returned.
         */
        private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
            var inSampleSize = 1

            val height = options.outHeight
            val width = options.outWidth
            if (height > reqHeight || width > reqWidth) {
                val halfHeight = height / 2
                val halfWidth = width / 2

                while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                    inSampleSize *= 2
                }
            }

            return inSampleSize
        }

        private fun decodeSampledBitmapFromUri(context: Context, imageUri: Uri, reqWidth: Int, reqHeight: Int): Bitmap {
            // Two streams are opened because the bounds-only pass consumes the first one.
            val firstStream = context.contentResolver.openInputStream(imageUri)!!

            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            BitmapFactory.decodeStream(firstStream, null, options)
            firstStream.close()

            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)
            options.inJustDecodeBounds = false

            val secondStream = context.contentResolver.openInputStream(imageUri)!!
            val bitmap = BitmapFactory.decodeStream(secondStream, null, options)
            secondStream.close()
            return bitmap!!
        }

        fun fillRect(canvas: Canvas) {
            val paint = Paint().apply {
                style = Paint.Style.FILL
                color = Color.WHITE
            }
            canvas.drawRect(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat(), paint)
        }

        /**
         * One-channel input is returned as the same Mat; otherwise detail enhancement runs before
         * conversion, which treats channels as BGR.
         */
        fun detailEnhanceGray(color: Mat): Mat {
            if (color.channels() == 1) {
                return color
            } else {
                val detailMat = Mat()
                Photo.detailEnhance(color, detailMat)

                val grayScaleMat = Mat()
                Imgproc.cvtColor(detailMat, grayScaleMat, Imgproc.COLOR_BGR2GRAY)
                return grayScaleMat
            }
        }

        /**
         * Bitmap size follows the Mat, with columns as width and rows as height.
         */
        fun debugMat(mat: Mat): Bitmap {
            val bitmap = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888)
            Utils.matToBitmap(mat, bitmap)
            return bitmap
        }

        /**
         * Only the three plain rotations have angles; every other value maps to 0.
         */
        private fun exifToDegrees(exifOrientation: Int): Int {
            return when (exifOrientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
        }
    }
}
