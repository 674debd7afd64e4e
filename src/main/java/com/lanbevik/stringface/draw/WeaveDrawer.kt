/*
 * Drives the string-weaving animation. WeaveTween holds the playback state, and each step advances
 * it, then WeaveLiner draws the lines reached so far, then status text is drawn on top. start,
 * stop and stopped forward to the tween, and image forwards to the liner's cached bitmap.
 */
package com.lanbevik.stringface.draw

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PointF

import com.lanbevik.stringface.tween.WeaveTween

class WeaveDrawer(override val spec: FrameDrawerSpec,
                  val points: List<PointF>,
                  private val lines: IntArray,
                  private val lineAlpha: Int) : FrameDrawer {

    private val tween = WeaveTween(spec, points, lines)
    private val liner = WeaveLiner(spec, points, lines, lineAlpha)
    override var instruction : String = ""

    override fun getVideoDrawer(videoSize: Point, fps: Int): FrameDrawer {
        return WeaveDrawer(FrameDrawer.getVideoDrawerSpec(spec, videoSize, fps), points, lines, lineAlpha)
    }

    override fun start() {
        tween.start()
    }

    override fun stop() {
        tween.stop()
    }

    override fun stopped(): Boolean = tween.stopped()

    /**
     * The tween advances before drawing, so each frame shows its new position.
     */
    override fun step(canvas: Canvas) {
        tween.step()
        drawLines(canvas)
        drawStatus(canvas)
    }

    override val image : Bitmap?
        get() {
            return liner.image
        }

    private fun drawLines(canvas: Canvas) {
        val cameraTween = tween.getCameraTween()
        val lineNum = tween.numRenderedLines
        val linePortion = tween.partialLineRatio
        liner.drawIncrementallyUpTo(canvas, cameraTween, lineNum, linePortion)
    }

    private fun drawStatus(canvas: Canvas) {
        // lines lists point indices along one path, so n entries make n-1 lines.
        val numLines = liner.lines.size - 1
        val lineNum = tween.numRenderedLines
        val batchSize = tween.numBatchLines
        // Once every line is drawn, the status text disappears.
        if (lineNum == numLines) return

        val pen = Paint()
        pen.color = Color.argb(200, 0, 0, 0)
        pen.strokeWidth = 1F
        // Sizes and offsets follow displayDensity, which is 1 in video specs.
        pen.textSize = 10F * spec.displayDensity
        pen.isAntiAlias = true
        pen.isDither = true
        val x1 = 10F * spec.displayDensity
        val y1 = 20F * spec.displayDensity
        canvas.drawText(instruction, x1, y1, pen)

        val lineText = if (batchSize == 1) {
            "Line $lineNum/$numLines"
        } else {
            "Line $lineNum/$numLines (x$batchSize)"
        }
        val y2 = y1 + 12F * spec.displayDensity
        canvas.drawText(lineText, x1, y2, pen)

        // Video specs from getVideoDrawerSpec have realtime set to false, so only recorded video
        // shows this line.
        if (!spec.realtime) {
            val y3 = y2 + 12F * spec.displayDensity
            canvas.drawText("Created with app StringFace", x1, y3, pen)
        }
    }
}
