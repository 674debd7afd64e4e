/*
 * Finds a square region around one face and maps it into a fixed-size output frame. detect gives
 * the region in source-image pixels, roiToImageParams turns it into a scale and origin that center
 * it in the frame, and extract applies those to draw a frame-sized bitmap.
 */
package com.lanbevik.stringface.img

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.media.FaceDetector
import com.lanbevik.stringface.util.ImageUtil
import kotlin.math.max
import kotlin.math.min

class FaceRoi {
    companion object {
        /** Detect one face and return a square ROI around it. */
        fun detect(img: Bitmap): RectF {
            // Android's FaceDetector accepts only RGB_565 bitmaps, so the input is redrawn into
            // that format first.
            val img565 = to565(img)

            val detector = FaceDetector(img565.width, img565.height, 1)
            val faces = arrayOfNulls<FaceDetector.Face>(1)
            val numFaces = detector.findFaces(img565, faces)
            if (numFaces == 0) {
                // With no face found, falls back to the top-left square whose side equals the
                // image width.
                return RectF(0F, 0F, img.width.toFloat(), img.width.toFloat())
            }
            val face = faces[0]!!
            val midPoint = PointF()
            face.getMidPoint(midPoint)
            val eyeDis = face.eyesDistance()
            // The square reaches 1.1 eye distances each way from the eye midpoint and then moves
            // down a third of that distance; eyes 100 px apart give a 220 px side shifted 33.3 px
            // down.
            val scale = 1.1f
            val roi = RectF(
                midPoint.x - eyeDis * scale, midPoint.y - eyeDis * scale,
                midPoint.x + eyeDis * scale, midPoint.y + eyeDis * scale
            )
            roi.offset(0F, eyeDis / 3)
            return roi
        }

        fun roiToImageParams(frameSize: Point, roi: RectF): Triple<Float, Float, Float> {
            // Fits the longer ROI side to the frame's shorter side, so a 1080x1920 frame and a 220
            // px ROI give a scale of about 4.91.
            val scale = min(frameSize.x, frameSize.y).toFloat() / max(roi.width(), roi.height())
            val scaledRoiW = scale * roi.width()
            val scaledRoiH = scale * roi.height()
            val restW = frameSize.x - scaledRoiW
            val restH = frameSize.y - scaledRoiH
            // Splits the frame space left over around the scaled ROI evenly on both sides,
            // centering it.
            val orgX = -roi.left * scale + restW / 2
            val orgY = -roi.top * scale + restH / 2
            return Triple(scale, orgX, orgY)
        }

        /** Extract ROI from color image. */
        fun extract(img: Bitmap, scale: Float, orgX: Float, orgY: Float, frameSize: Point): Bitmap {
            val roi = Bitmap.createBitmap(frameSize.x, frameSize.y, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(roi)
            ImageUtil.fillRect(canvas)
            val m = Matrix()
            // Scaling runs before translation, so orgX and orgY are in output-frame pixels.
            m.postScale(scale, scale)
            m.postTranslate(orgX, orgY)
            canvas.drawBitmap(img, m, null)
            return roi
        }

        // HELPER

        private fun to565(bmp: Bitmap): Bitmap {
            val bmp565 = Bitmap.createBitmap(bmp.width, bmp.height, Bitmap.Config.RGB_565)
            val c = Canvas(bmp565)
            c.drawBitmap(
                bmp, null,
                Rect(0, 0, bmp.width, bmp.height),
                null)
            return bmp565
        }
    }
}
