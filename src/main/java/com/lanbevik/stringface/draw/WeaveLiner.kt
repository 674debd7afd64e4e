/*
 * Renders the line path over the point set, and while the camera is still it draws only new lines
 * into an offscreen bitmap. lines is a sequence of point indices, and line k joins lines[k] to
 * lines[k+1]. Each drawIncrementallyUpTo call applies the camera transform, draws complete lines
 * up to numLines, then draws the next line in part. numDrawnLines carries progress between calls,
 * and image crops the cached bitmap.
 */
package com.lanbevik.stringface.draw

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF

import com.lanbevik.stringface.tween.CameraTween

class WeaveLiner(private val spec: FrameDrawerSpec,
                 val points: List<PointF>,
                 val lines: IntArray,
                 private val lineAlpha: Int) {
    /**
     * Holds the finished lines between frames, and is null while the camera moves.
     */
    private var cache: Bitmap? = null
    private val frameInvScale = 1 / spec.frameScale
    private var numDrawnLines = 0
    
    fun drawIncrementallyUpTo(target: Canvas,
                              cameraTween: CameraTween,
                              numLines: Int,
                              partialLineRatio: Float) {
        var cacheWasCreated = false
        // A moving camera changes every pixel, so the cache is dropped and the target is repainted
        // each frame. A still camera reuses the cache or creates one the size of the target.
        if (cameraTween.stopped()) {
            if (cache == null) {
                cache = Bitmap.createBitmap(target.width, target.height, Bitmap.Config.ARGB_8888)
                cacheWasCreated = true
            }
        } else {
            cache = null
        }

        val canvas = if (cameraTween.stopped()) Canvas(cache as Bitmap) else target
        canvas.save()

        var scale = cameraTween.scale.get()
        var orgX = cameraTween.orgX.get()
        var orgY = cameraTween.orgY.get()
        canvas.scale(scale, scale)
        // A translate after a scale is measured in scaled units, so dividing by scale gives a
        // pixel shift of orgX + spec.orgX. For example, scale 2 and an offset of 100 translate by
        // 50.
        canvas.translate((orgX + spec.orgX) / scale, (orgY + spec.orgY) / scale)
        var redraw = !(cameraTween.stopped() && !cacheWasCreated && numLines >= numDrawnLines)
        if (redraw) {
            canvas.drawColor(Color.WHITE)
            drawPoints(canvas, points)
        }

        var pen = Paint()
        pen.color = Color.argb(lineAlpha, 0, 0, 0)
        pen.strokeWidth = 1F * spec.displayDensity
        pen.strokeJoin = Paint.Join.ROUND
        pen.strokeCap = Paint.Cap.ROUND
        pen.isAntiAlias = true
        pen.isDither = true
        drawLines(canvas, if (redraw) 0 else numDrawnLines, numLines, pen)
        if (cameraTween.stopped()) {
            // The cache is copied without a transform because its pixels already carry the camera
            // transform. This save is balanced by target.restore at the end.
            target.drawBitmap(cache!!, 0F, 0F, null)
            target.save()
            target.concat(canvas.matrix)
        }
        if (numLines < lines.size - 1) {
            // The partial line goes to target, not the cache, so it never persists; when the
            // cache is used, target takes the cache's camera transform for it.
            drawPartialLine(target, numLines, partialLineRatio, pen)
        }

        canvas.restore()
        if (cameraTween.stopped()) target.restore()
    }

    val image : Bitmap? get() {
        val bitmap = cache
        return if (bitmap != null) {
            // Takes the centered width-by-width square, so a 1080x1920 cache is shifted up 420
            // pixels.
            val croppedBmp = Bitmap.createBitmap(bitmap.width, bitmap.width, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(croppedBmp)
            canvas.drawBitmap(bitmap, 0F, -((bitmap.height - bitmap.width) / 2F), null)
            return croppedBmp
        } else {
            null
        }
    }
    
    private fun drawPoints(canvas: Canvas, points: List<PointF>) {
        var pen = Paint()
        pen.color = Color.argb(200, 0, 0, 0)
        pen.strokeWidth = 1F
        pen.isAntiAlias = true
        pen.isDither = true
        points.forEach { point ->
            canvas.drawCircle(point.x * frameInvScale, point.y * frameInvScale, spec.displayDensity * 2F, pen)
        }
    }

    private fun drawLines(canvas: Canvas, startLine: Int, endLine: Int, pen: Paint) {
        for (lineNum in startLine until endLine) {
            val startPtIdx = lines[lineNum]
            val endPtIdx = lines[lineNum + 1]
            val srcPt = points[startPtIdx]
            val dstPt = points[endPtIdx]
            canvas.drawLine(frameInvScale * srcPt.x, frameInvScale * srcPt.y, frameInvScale * dstPt.x, frameInvScale * dstPt.y, pen)
        }
        // Records progress so the next call can start drawing from here.
        numDrawnLines = endLine
    }

    private fun drawPartialLine(canvas: Canvas, lineNum: Int, partialLineRatio: Float, linePaint: Paint) {
        val startPtIdx = lines[lineNum]
        val endPtIdx = lines[lineNum + 1]
        val srcPt = points[startPtIdx]
        val dstPt = points[endPtIdx]
        
        val xDistance = dstPt.x - srcPt.x
        val yDistance = dstPt.y - srcPt.y
        // Uses linear interpolation, so a ratio of 0.25 from (0,0) to (100,40) gives (25,10).
        val lnPtX = srcPt.x + xDistance * partialLineRatio
        val lnPtY = srcPt.y + yDistance * partialLineRatio
        canvas.drawLine(frameInvScale * srcPt.x, frameInvScale * srcPt.y, frameInvScale * lnPtX, frameInvScale * lnPtY, linePaint)

        drawPartialLineCap(canvas, lnPtX, lnPtY)
    }
    
    private fun drawPartialLineCap(canvas: Canvas, lnPtX: Float, lnPtY: Float) {
        val pen = Paint()
        pen.color = Color.argb(200, 0, 0, 0)
        pen.strokeWidth = 1F
        pen.isAntiAlias = true
        pen.isDither = true
        canvas.drawCircle(lnPtX * frameInvScale, lnPtY * frameInvScale, spec.displayDensity * 5F, pen)
    }

}
