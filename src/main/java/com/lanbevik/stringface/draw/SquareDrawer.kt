/*
 * Draws one axis-aligned square per index, with its top-left corner at (xs, ys) and side ws, all
 * multiplied by the base class's frameInvScale. ws.size sets the index count.
 */
package com.lanbevik.stringface.draw

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point

class SquareDrawer(spec: FrameDrawerSpec,
                   private val xs: IntArray,
                   private val ys: IntArray,
                   private val ws: IntArray,
                   private val lineAlpha: Int) : AbstractContourDrawer(spec, ws.size, lineAlpha)
{
    override fun getVideoDrawer(videoSize: Point, fps: Int): FrameDrawer {
        return SquareDrawer(FrameDrawer.getVideoDrawerSpec(spec, videoSize, fps), xs, ys, ws, lineAlpha)
    }

    override fun draw(idx: Int, canvas: Canvas, paint: Paint) {
        // The width is scaled once and added to both edges, so the square stays square.
        val w = ws[idx] * frameInvScale
        val left = xs[idx] * frameInvScale
        val top = ys[idx] * frameInvScale
        canvas.drawRect(left, top, left + w, top + w, paint)
    }
}
