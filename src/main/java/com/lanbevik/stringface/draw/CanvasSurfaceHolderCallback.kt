package com.lanbevik.stringface.draw

import android.app.Activity
import android.graphics.Point
import android.view.SurfaceHolder
import kotlin.concurrent.thread

/**
 * Runs the main screen's animation on the surface it is handed. The frame is the whole surface,
 * FRAME_WIDTH frame units wide, so frameScale is frame units per surface pixel. Blocks given to
 * ready run once the surface size is known; start draws a drawer frame by frame on a thread of its
 * own until it stops, then calls onStop.
 */
class CanvasSurfaceHolderCallback(activity: Activity,
                                  private val onStop: () -> Unit) : SurfaceHolder.Callback {
    @Volatile private var holder: SurfaceHolder? = null
    private var frameSize: Point? = null
    private var frameScale = 1f
    private val readyBlocks = ArrayList<(frameSize: Point, frameScale: Float) -> Unit>()
    private var drawer: FrameDrawer? = null
    private var loop: Thread? = null // the drawing thread; guarded by this, like redraw
    private var redraw = false // the drawer was stopped after the loop's last frame

    fun ready(block: (frameSize: Point, frameScale: Float) -> Unit) {
        val size = synchronized(this) {
            frameSize ?: run {
                readyBlocks.add(block)
                return
            }
        }
        block(size, frameScale)
    }

    fun start(drawer: FrameDrawer) {
        end()
        synchronized(this) {
            this.drawer = drawer
            drawer.start()
            loop = draw(drawer)
        }
    }

    /** The drawer jumps to its finished state, which the loop draws before it ends. */
    fun stop() {
        synchronized(this) {
            val drawer = drawer ?: return
            drawer.stop()
            redraw = true
            if (loop == null) {
                loop = draw(drawer)
            }
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        this.holder = holder
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        this.holder = holder
        val size = Point(FRAME_WIDTH, FRAME_WIDTH * height / width)
        val blocks = synchronized(this) {
            frameSize = size
            frameScale = FRAME_WIDTH.toFloat() / width
            ArrayList(readyBlocks).also { readyBlocks.clear() }
        }
        blocks.forEach { it(size, frameScale) }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        end()
        this.holder = null
    }

    /**
     * Steps and stops are made under the lock, so a frame shows the drawer either before or after
     * a stop, and a stop after the last frame gets one frame more.
     */
    private fun draw(drawer: FrameDrawer): Thread = thread {
        val frameMs = 1000L / drawer.spec.fps
        val self = Thread.currentThread()
        while (synchronized(this) { loop == self }) {
            val startMs = System.currentTimeMillis()
            val holder = holder
            val canvas = holder?.lockCanvas()
            if (canvas != null) {
                val done = synchronized(this) {
                    drawer.step(canvas)
                    redraw = false
                    drawer.stopped()
                }
                holder.unlockCanvasAndPost(canvas)
                val finished = done && synchronized(this) {
                    (!redraw && loop == self).also { if (it) loop = null }
                }
                if (finished) {
                    onStop()
                    return@thread
                }
            }
            Thread.sleep(Math.max(0L, frameMs - (System.currentTimeMillis() - startMs)))
        }
    }

    /** Ends the drawing loop without calling onStop. */
    private fun end() {
        val running = synchronized(this) { loop.also { loop = null } }
        if (running != null && running != Thread.currentThread()) {
            running.join()
        }
    }

    companion object {
        /** The exported video's width. */
        const val FRAME_WIDTH = 720
    }
}
