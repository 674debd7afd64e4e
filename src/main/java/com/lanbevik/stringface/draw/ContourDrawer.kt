/*
 * Draws one closed polyline per index. The shared contour outline is scaled to sizes[idx], rotated
 * by radians[idx] and moved to (xs[idx], ys[idx]), and xs sets the index count passed to
 * AbstractContourDrawer. getVideoDrawer builds a copy for a video spec that reuses the same
 * arrays.
 */
package com.lanbevik.stringface.draw

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PointF

class ContourDrawer(spec: FrameDrawerSpec,
                    private val contour: List<PointF>,
                    private val contourSize: Point,
                    private val xs: IntArray,
                    private val ys: IntArray,
                    private val sizes: IntArray,
                    private val radians: FloatArray,
                    private val lineAlpha: Int) : AbstractContourDrawer(spec, xs.size, lineAlpha) {

    override fun getVideoDrawer(videoSize: Point, fps: Int): FrameDrawer {
        return ContourDrawer(FrameDrawer.getVideoDrawerSpec(spec, videoSize, fps), contour, contourSize, xs, ys, sizes, radians, lineAlpha)
    }

    override fun draw(idx: Int, canvas: Canvas, paint: Paint) {
        val x = xs[idx]
        val y = ys[idx]
        val radian = radians[idx]
        // The scale maps the contour's average side to the wanted size. A 100x50 contour averages
        // 75, so a sizes[idx] of 150 doubles every offset.
        val averageSize : Float = (contourSize.x + contourSize.y) / 2F
        val scale = sizes[idx] / averageSize
        val cosAngle = Math.cos(radian.toDouble()).toFloat()
        val sinAngle = Math.sin(radian.toDouble()).toFloat()
        val fromX = x.toFloat()
        val fromY = y.toFloat()

        // Each point is scaled, rotated about the contour origin, then shifted to the anchor, so
        // contour coordinates act as offsets from (xs[idx], ys[idx]).
        fun plotRotatedPoint(point: PointF): PointF {
            val scaledX = point.x * scale
            val scaledY = point.y * scale
            return PointF(
                    /* x = */ scaledX * cosAngle - scaledY * sinAngle + fromX,
                    /* y = */ scaledX * sinAngle + scaledY * cosAngle + fromY)
        }

        // An empty contour throws here, because index 0 is read without a check.
        val firstPoint = plotRotatedPoint(contour[0])
        var srcPoint = firstPoint
        // The last segment closes the contour back to the first point
        for (i in 1..contour.size) {
            val dstPoint = if (i == contour.size) firstPoint else plotRotatedPoint(contour[i])
            canvas.drawLine(
                    frameInvScale * srcPoint.x,
                    frameInvScale * srcPoint.y,
                    frameInvScale * dstPoint.x,
                    frameInvScale * dstPoint.y,
                    paint)
            srcPoint = dstPoint
        }

    }
}
