/*
 * Spreads the drawing of count shapes over a fixed number of frames. Finished shapes stay on an
 * off-screen bitmap, so each step draws only the new ones and then copies the whole bitmap onto
 * the target canvas. start resets progress and drops the bitmap; stop makes the next step draw
 * every remaining shape.
 */
package com.lanbevik.stringface.draw

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint

/**
 * Draws shapes 0 until count, black at alpha lineAlpha, spread evenly over spec.numFrames steps
 * onto a cached bitmap; subclasses draw one shape per index.
 */
abstract class AbstractContourDrawer(override val spec: FrameDrawerSpec,
                                     private val count: Int,
                                     private val lineAlpha: Int) : FrameDrawer {
    protected val frameInvScale = 1 / spec.frameScale
    override var instruction: String = ""
    private var numFrames = 0
    private var numDrawn = 0
    private var cache: Bitmap? = null

    override val image: Bitmap?
        get() = cache

    abstract fun draw(idx: Int, canvas: Canvas, paint: Paint)

    override fun start() {
        numFrames = 0
        numDrawn = 0
        cache = null
    }

    override fun stop() {
        numFrames = spec.numFrames
    }

    override fun stopped(): Boolean = numFrames >= spec.numFrames

    override fun step(canvas: Canvas) {
        if (numFrames < spec.numFrames) numFrames++
        val cache = cache ?: Bitmap.createBitmap(canvas.width, canvas.height, Bitmap.Config.ARGB_8888).also {
            it.eraseColor(Color.WHITE)
            cache = it
        }
        // Shapes due by this frame; e.g. 3000 shapes over 120 frames gives 25 after frame 1 and
        // 3000 after frame 120. The Long product keeps count times frame from overflowing, and a
        // spec of zero frames draws everything at once.
        val upTo = if (spec.numFrames > 0) (count.toLong() * numFrames / spec.numFrames).toInt() else count
        val cacheCanvas = Canvas(cache)
        cacheCanvas.translate(spec.orgX.toFloat(), spec.orgY.toFloat())
        val paint = Paint()
        paint.color = Color.argb(lineAlpha, 0, 0, 0)
        paint.isAntiAlias = true
        for (idx in numDrawn until upTo) {
            draw(idx, cacheCanvas, paint)
        }
        numDrawn = upTo
        // The bitmap keeps every earlier shape, so the target gets the full picture even if it was
        // cleared.
        canvas.drawBitmap(cache, 0F, 0F, null)
    }
}
