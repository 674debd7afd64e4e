/*
 * Draws the image under a fixed frame overlay and lets the user move it with one finger and zoom
 * it with a pinch. Origin, frame size and the drag and zoom deltas are kept in frame units. They
 * are turned into view pixels with frameInvScale only when drawing. updateParams must run before
 * the view shows anything, and imageParams reports the current zoom and origin back out.
 */
package com.lanbevik.stringface

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Point
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import kotlin.math.max
import kotlin.math.min

class CropView : View {
    private var img : Bitmap? = null
    private var scale : Float = 0.2f
    private var orgX : Float = 0f
    private var orgY : Float = 0f
    private var frameIdx = 0
    private var numPoints = 0
    private var frameSize : Point? = null
    /**
     * Frame units per view pixel; view pixels times this give frame units, and frameInvScale
     * converts back.
     */
    private var frameScale = 1f /* frame ratio */
    private var frameInvScale = 1f

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.OnScaleGestureListener {
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                // The new zoom is clamped to the range 0.1 to 10, so a pinch from 8 by a factor of
                // 2 stops at 10.
                val newScale = max(0.1f, min(scale * detector.scaleFactor, 10f))
                // dx and dy are the focus point's offset from the image origin, in view pixels.
                val dx = detector.focusX - orgX * frameInvScale
                val dy = detector.focusY - orgY * frameInvScale
                // Zooming by ds moves a point at offset dx to ds*dx, so the origin shifts back by
                // ds*dx - dx. For example, ds 2, dx 100 and frameScale 2 give orgX -= 200.
                val ds = newScale / scale
                scale = newScale
                // shift the origin so the focus point stays in place
                orgX -= (ds * dx - dx) * frameScale
                orgY -= (ds * dy - dy) * frameScale
                invalidate()
                return true
            }

            override fun onScaleBegin(detector: ScaleGestureDetector?): Boolean {
                return true
            }

            override fun onScaleEnd(detector: ScaleGestureDetector?) {

            }
        })
    }

    /**
     * frameSize is assigned before img, so whenever draw sees a non-null img, frameSize is set as
     * well.
     */
    fun updateParams(frameSize: Point, frameScale: Float, img: Bitmap, scale: Float,
                     orgX: Float, orgY: Float, frameIdx: Int,
                     numPoints: Int) {
        this.frameSize = frameSize
        this.frameScale = frameScale
        this.frameInvScale = 1 / frameScale
        this.img = img
        this.scale = scale
        this.orgX = orgX
        this.orgY = orgY
        this.frameIdx = frameIdx
        this.numPoints = numPoints
        this.invalidate()
    }

    /**
     * Returned as zoom, orgX, orgY, the order CropActivity writes back into its result.
     */
    val imageParams : Triple<Float, Float, Float> get() = Triple(scale, orgX, orgY)

    private var lastX : Float = 0f
    private var lastY : Float = 0f
    private val scaleDetector: ScaleGestureDetector

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        // When one finger of a pinch lifts, the other one goes on panning from where it is.
        if (event.actionMasked == MotionEvent.ACTION_POINTER_UP) {
            val i = if (event.actionIndex == 0) 1 else 0
            lastX = event.getX(i)
            lastY = event.getY(i)
        }
        // Only single-finger gestures pan; with two fingers only the scale detector acts.
        if (event.pointerCount == 1) {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    lastX = event.x
                    lastY = event.y
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = event.x - lastX
                    val dy = event.y - lastY
                    lastX = event.x
                    lastY = event.y
                    // The finger moves in view pixels, so the delta is multiplied by frameScale to
                    // stay in frame units.
                    orgX += dx * frameScale
                    orgY += dy * frameScale
                    invalidate()
                }
            }
        }
        return true
    }

    override fun draw(canvas: Canvas?) {
        super.draw(canvas)
        val img = img
        if (canvas == null || img == null)
            return

        val m = Matrix()
        // Scale first, then translate, so the origin itself is not zoomed. For example, scale 1,
        // frameScale 2 and orgX 100 draw the image at half size, offset 50 pixels.
        m.postScale(scale * frameInvScale, scale * frameInvScale)
        m.postTranslate(orgX * frameInvScale, orgY * frameInvScale)
        canvas.drawBitmap(img, m, null)

        // The overlay is sized from the frame in view pixels and drawn at 0,0 over the image.
        val w = (frameSize!!.x * frameInvScale).toInt()
        val h = (frameSize!!.y * frameInvScale).toInt()
        val bmp = PointsActivity.getBitmap(context, 2f, frameIdx, Point(w, h), numPoints)
        canvas.drawBitmap(bmp, 0f, 0f, null)
    }
}
