/*
 * Builds ordered point lists along a frame outline and converts between those points, OpenCV masks
 * and bitmaps. getMaskFrame thresholds a mask, keeps the outer contour with the most points and
 * passes its coordinates to native getContourFrame along with two numPoints-long output arrays.
 * getContourMask goes the other way, filling the points' polygon black on white. withPadding wraps
 * any point generator so its points sit inset from the frame edges, and getBitmap draws points as
 * dots. The native routines load from native-lib in the companion's init.
 */
package com.lanbevik.stringface.img

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.util.Log
import com.lanbevik.stringface.util.ImageUtil
import kotlin.math.max
import kotlin.math.min
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc

class Frame {
    companion object {
        init {
            System.loadLibrary("native-lib")
        }

        /** Convert a image mask into PointF of a frame on mask's boundary. */
        fun getMaskFrame(mask: Mat, width: Int, height: Int, numPoints: Int): List<PointF> {
            // Runs in place and overwrites the caller's mask; with block size 15 and constant -5,
            // a pixel turns 255 only when it exceeds its Gaussian-weighted neighborhood mean by
            // more than 5.
            Imgproc.adaptiveThreshold(
                mask, mask, 255.0, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C,
                Imgproc.THRESH_BINARY, 15, -5.0)
            val contours = ArrayList<MatOfPoint>()
            // RETR_EXTERNAL keeps only outermost contours, and the hierarchy Mat is thrown away.
            Imgproc.findContours(mask, contours, Mat(),
                Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_TC89_KCOS)

            if (contours.isEmpty()) {
                Log.w("Frame",
                    "Mask image should have exactly 1 contour; it doesn't have any contour!")
                return emptyList()
            } else if (contours.size > 1) {
                Log.w("Frame",
                    "Mask image should have exactly 1 contour; current: ${contours.size}")
            }
            if (contours.size > 1) {
                // Largest contour has most height.
                contours.sortBy { ct -> ct.size().height }
            }
            // With one contour this is it; otherwise the ascending sort leaves last the contour
            // with the most points, since a MatOfPoint's height is its point count.
            val ct = contours[contours.size - 1]
            val pointsList = ct.toArray()
            // X and Y arrays.
            val contourX = FloatArray(pointsList.size)
            val contourY = FloatArray(pointsList.size)
            for (i in contourX.indices) {
                val point = pointsList[i]
                contourX[i] = point.x.toFloat()
                contourY[i] = point.y.toFloat()
            }
            val frameX = FloatArray(numPoints)
            val frameY = FloatArray(numPoints)
            // The width and height pass through unchanged, and frameX and frameY are output arrays
            // whose length numPoints sets how many points come back.
            getContourFrame(width, height, contourX, contourY, frameX, frameY)

            val points = ArrayList<PointF>()
            for (i in frameX.indices) {
                points.add(PointF(frameX[i], frameY[i]))
            }
            return points
        }

        /**
         * Create a mask with white background and the polygon of the points filled black. Input
         * "points" should be in the range of frameSize.
         */
        fun getContourMask(frameSize: android.graphics.Point, points: List<PointF>): Mat {
            val polygon = ArrayList<org.opencv.core.Point>()
            for (p in points) {
                polygon.add(org.opencv.core.Point(p.x.toDouble(), p.y.toDouble()))
            }
            val contour = MatOfPoint()
            contour.fromList(polygon)
            val contours = ArrayList<MatOfPoint>()
            contours.add(contour)
            // Create mat with 255 background.
            val mask = Mat(
                frameSize.y, frameSize.x,
                CvType.CV_8UC1, Scalar(255.0)
            )
            // Index -1 draws every contour in the list, and thickness -1 fills the interior
            // instead of stroking the outline.
            Imgproc.drawContours(mask, contours, -1,
                Scalar(0.0), -1)
            return mask
        }

        fun withPadding(
            frameSize: android.graphics.Point, paddingRatio: Float,
            pointsMaker: (w: Int, h: Int) -> List<PointF>
        ): List<PointF> {
            // Give padding.
            val padding =
                min(max(1f, frameSize.x * paddingRatio),
                    max(1f, frameSize.y * paddingRatio))
            var points = pointsMaker(
                (frameSize.x - 2 * padding).toInt(),
                (frameSize.y - 2 * padding).toInt()
            )
            val paddedPoints = ArrayList<PointF>()
            for (p in points) {
                paddedPoints.add(PointF(p.x + padding, p.y + padding))
            }
            return paddedPoints
        }

        /** Convert PointF pixels of a frame into a bitmap. */
        fun getBitmap(
            context: Context, pointRadius: Float,
            frameSize: android.graphics.Point, points: List<PointF>
        ): Bitmap {
            val r = pointRadius * ImageUtil.getDisplayDensity(
                context)
            val bmp = Bitmap.createBitmap(frameSize.x, frameSize.y, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            val paint = Paint()
            // Draws filled, mostly opaque black dots (alpha 200 of 255) on the new transparent
            // bitmap; strokeWidth has no effect with the default fill style.
            paint.color = Color.argb(200, 0, 0, 0)
            paint.strokeWidth = 1F
            paint.isAntiAlias = true
            paint.isDither = true
            for (p in points) {
                canvas.drawCircle(p.x, p.y, r, paint)
            }
            return bmp
        }

        /**
         * These three routines receive output arrays px and py, and the array lengths are the only
         * point count passed to them.
         */
        external fun getSquareFrame(
            width: Int, height: Int,
            px: FloatArray, py: FloatArray
        )

        external fun getCircleFrame(
            width: Int, height: Int,
            px: FloatArray, py: FloatArray
        )

        external fun getContourFrame(
            width: Int, height: Int,
            cx: FloatArray, cy: FloatArray,
            px: FloatArray,
            py: FloatArray
        )
    }
}
