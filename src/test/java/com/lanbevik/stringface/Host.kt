/*
 * Stands in for the device around MainActivity in tests. launch resets FileProvider's cached roots
 * and sets the length that MediaPlayer sources report. It then builds the activity through its
 * lifecycle and plays the surface's creation on Display, whose bitmap receives whatever the
 * drawing thread posts. idleUntil and awaitCalculation let a test run the main looper until a
 * result is in and the screen has settled.
 */
package com.lanbevik.stringface

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.support.v4.content.FileProvider
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.ImageButton
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * The host's part, played for the start and the tests: the display behind MainActivity's
 * SurfaceView (a bitmap of a portrait phone's size) and the media player's knowledge of a track's
 * length.
 */
class Host(val trackMs: Int = 3000, width: Int = 720, height: Int = 1280) {
    val display = Display(width, height)
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val app: App get() = activity.application as App

    fun launch(): Host {
        // FileProvider keeps its roots across tests, each of which has other folders
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
                .let { (it.get(null) as MutableMap<*, *>).clear() }
        // Sources that have no media info of their own report a length of trackMs.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(trackMs, 0) }
        // setup takes the activity through its lifecycle until it is resumed and visible.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val view = activity.findViewById<SurfaceView>(R.id.canvasView)
        // Each callback registered on the view's fake holder is told that the surface was created
        // and then changed to the bitmap's size, the order a real surface follows.
        for (callback in shadowOf(view).fakeSurfaceHolder.callbacks) {
            callback.surfaceCreated(display)
            callback.surfaceChanged(display, 0, display.bitmap.width, display.bitmap.height)
        }
        return this
    }

    /** Runs the main looper until [done] holds. */
    fun idleUntil(timeoutMs: Long = 120_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // check throws IllegalStateException, failing the test, once the timeout has passed.
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /**
     * Waits for the recalculation that replaces [previous] lines to end, and for the display to
     * show its finished picture with the controls.
     */
    fun awaitCalculation(previous: IntArray? = null): IntArray {
        // Compares by identity, so only a newly stored array ends the wait.
        idleUntil { app.lines != null && app.lines !== previous }
        // The empty block returns only once no other thread holds the activity's monitor.
        synchronized(activity) {}
        // No post for 300 ms means the drawing loop has stopped; the controls must also be showing
        // again.
        idleUntil { display.quietMs() > 300 && controlsShown() }
        return app.lines!!
    }

    fun controlsShown() = activity.findViewById<ImageButton>(R.id.cameraButton).isShown

    fun click(id: Int) {
        activity.findViewById<android.view.View>(id).performClick()
        // Runs what the click posted to the main looper before the test goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    class Display(width: Int, height: Int) : SurfaceHolder {
        val bitmap: Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        /**
         * The drawing thread paints into this bitmap; it lives on across locks, so each frame
         * starts from the previous one.
         */
        private val drawing = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        @Volatile var posts = 0
        @Volatile private var lastPostMs = 0L

        /**
         * Before any post, lastPostMs is 0, so the surface counts as quiet from the start.
         */
        fun quietMs() = System.currentTimeMillis() - lastPostMs

        /** The last posted frame. */
        fun frame(): Bitmap = synchronized(bitmap) { bitmap.copy(Bitmap.Config.ARGB_8888, false) }

        override fun lockCanvas(): Canvas = Canvas(drawing)
        override fun lockCanvas(dirty: Rect?): Canvas = lockCanvas()
        override fun unlockCanvasAndPost(canvas: Canvas) {
            // Copies under the same lock that frame uses, so a copy never holds half a post.
            synchronized(bitmap) { Canvas(bitmap).drawBitmap(drawing, 0f, 0f, null) }
            posts++
            lastPostMs = System.currentTimeMillis()
        }

        override fun addCallback(callback: SurfaceHolder.Callback?) {}
        override fun removeCallback(callback: SurfaceHolder.Callback?) {}
        override fun isCreating() = false
        override fun setType(type: Int) {}
        override fun setFixedSize(width: Int, height: Int) {}
        override fun setSizeFromLayout() {}
        override fun setFormat(format: Int) {}
        override fun setKeepScreenOn(screenOn: Boolean) {}
        /**
         * No real Surface backs this holder.
         */
        override fun getSurface(): Surface? = null
        override fun getSurfaceFrame() = Rect(0, 0, bitmap.width, bitmap.height)
    }
}
