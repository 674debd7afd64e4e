/*
 * Robolectric tests that check the weaver, frame point layout, face fitting, tweens, video spec
 * and writer, surface callback, error messages and pinch zoom against small inputs and worked
 * numbers. Each test builds its own sizes, bitmaps and drawers, often through the spec helper at
 * the bottom. The app-level tests drive the app through Host and reuse JobsTest's helpers. OpenCV
 * is loaded in the init block before any test body runs, because the mask and frame helpers build
 * Mats.
 */
package com.lanbevik.stringface

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Point
import android.graphics.PointF
import android.graphics.RectF
import android.net.Uri
import android.view.MotionEvent
import android.view.SurfaceHolder
import com.lanbevik.stringface.av.AVMuxer
import com.lanbevik.stringface.av.VideoWriter
import com.lanbevik.stringface.draw.CanvasSurfaceHolderCallback
import com.lanbevik.stringface.draw.FrameDrawer
import com.lanbevik.stringface.draw.FrameDrawerSpec
import com.lanbevik.stringface.draw.SquareDrawer
import com.lanbevik.stringface.draw.WeaveLiner
import com.lanbevik.stringface.img.FaceRoi
import com.lanbevik.stringface.img.Frame
import com.lanbevik.stringface.img.LineWeaver
import com.lanbevik.stringface.tween.CameraTween
import com.lanbevik.stringface.tween.SerialTween
import com.lanbevik.stringface.tween.Tween
import com.lanbevik.stringface.tween.WeaveTween
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.android.OpenCVLoader
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Scalar
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The rules, branches and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Robolectric's application; it supplies resources to getPoints and the cache directory for
     * the video files.
     */
    private val context = RuntimeEnvironment.getApplication()

    /**
     * JUnit makes a new instance for each test, so the native library is loaded before every test
     * method.
     */
    init {
        OpenCVLoader.initDebug()
    }

    @Test
    fun weaverDrawsDarkAreasDenseAndGoesOnFromTheLastBatch() {
        val size = Point(200, 200)
        val points = PointsActivity.getPoints(context, 0, size, 60)
        // One byte per pixel of the 200x200 picture, filled from the contour mask of the same 60
        // points.
        val mask = ByteArray(200 * 200)
        Frame.getContourMask(size, points).get(0, 0, mask)
        // The weaver takes x and y as separate float arrays, indexed like points.
        val px = FloatArray(60) { points[it].x }
        val py = FloatArray(60) { points[it].y }
        // left half black, right half white
        fun picture() = ByteArray(200 * 200) { if (it % 200 < 100) 0 else 255.toByte() }

        // 101 slots hold 100 threads as consecutive point indices; -1 marks unwritten slots, so
        // the check below shows the first batch stops at index 50.
        val lines = IntArray(101) { -1 }
        val gray = picture()
        // Both batches share one gray array, while the one-shot run gets a fresh picture, so
        // whatever the weaver leaves in gray carries over to the second batch.
        LineWeaver.getLines(200, 200, gray, mask, px, py, lines, 0, 50, 20)
        assertEquals(-1, lines[51])
        LineWeaver.getLines(200, 200, gray, mask, px, py, lines, 51, 100, 20)
        val atOnce = IntArray(101)
        LineWeaver.getLines(200, 200, picture(), mask, px, py, atOnce, 0, 100, 20)
        assertTrue(lines.contentEquals(atOnce))

        // The first thread starts at point 0, and no point follows itself or the point two steps
        // back.
        assertEquals(0, lines[0])
        for (i in 1..100) {
            assertTrue(lines[i] != lines[i - 1] && (i < 2 || lines[i] != lines[i - 2]))
        }
        // A thread counts as dark-side when the mean x of its ends is under 100, which is a sum
        // under 200.
        val left = (1..100).count { points[lines[it - 1]].x + points[lines[it]].x < 200 }
        assertTrue("$left of 100 threads on the dark side", left > 75)
    }

    @Test
    fun everyFrameGivesItsPointsAnticlockwiseFromTheBottom() {
        // 31 frames are checked, each asked for 40 points in a 300x400 view.
        for (frameIdx in 0 until 31) {
            val points = PointsActivity.getPoints(context, frameIdx, Point(300, 400), 40)
            assertEquals(40, points.size)
            assertTrue(points.all { it.x in 0f..300f && it.y in 0f..400f })
            // Point 0 has the largest y, with half a pixel of slack, so it is the bottom point.
            assertTrue("frame $frameIdx", points.all { it.y <= points[0].y + 0.5f })
            // the shoelace sum is negative for anticlockwise on a screen, whose y grows downwards
            val area2 = points.indices.sumOf { i ->
                val a = points[i]
                // Wrapping to index 0 closes the polygon. With y downwards, (0,0),(1,0),(1,1) goes
                // clockwise on screen and sums to +1.
                val b = points[(i + 1) % points.size]
                (a.x * b.y - b.x * a.y).toDouble()
            }
            assertTrue("frame $frameIdx", area2 < 0)
        }
        // A mask that is all 255 yields no frame points.
        assertTrue(Frame.getMaskFrame(Mat(100, 100, CvType.CV_8UC1, Scalar(255.0)), 100, 100, 10).isEmpty())
    }

    @Test
    fun faceRoiIsFittedAndCentredInTheFrame() {
        // The 200-wide ROI fills the 400 width, so the scale is 2. X is -50*2 = -100. Scaled
        // height 400 leaves a 100 margin in 600, so Y is 100 - 80*2 = -60.
        val (scale, orgX, orgY) = FaceRoi.roiToImageParams(Point(400, 600), RectF(50f, 80f, 250f, 280f))
        assertEquals(2f, scale, 1e-5f)
        assertEquals(-100f, orgX, 1e-3f)
        assertEquals(-60f, orgY, 1e-3f)
    }

    @Test
    fun tweensStepAndStop() {
        // Five steps from 0 to 10 give six values 2 apart, and step() holds at 10 once stopped.
        val tween = Tween(0f, 10f, 5)
        assertEquals(listOf(0f, 2f, 4f, 6f, 8f, 10f), List(6) { tween.step() })
        assertTrue(tween.stopped())
        assertEquals(10f, tween.step())

        // The second tween starts where the first ends, so 1 is produced twice and 3 is held after
        // the end.
        val serial = SerialTween(listOf(Tween(0f, 1f, 1), Tween(1f, 3f, 2)))
        assertEquals(listOf(0f, 1f, 1f, 2f, 3f, 3f), List(6) { serial.step() })
        assertTrue(serial.stopped())
        serial.start()
        assertFalse(serial.stopped())
        // stop() after start() jumps straight to the final value.
        serial.stop()
        assertTrue(serial.stopped())
        assertEquals(3f, serial.get())

        val points = List(4) { PointF(it * 10f, it * 10f) }
        // Five indices make four threads over 7 frames, so the seventh step stops it.
        val weave = WeaveTween(spec(Point(100, 100), 7, 30, true), points, intArrayOf(0, 1, 2, 3, 0))
        weave.start()
        repeat(6) { weave.step() }
        assertFalse(weave.stopped())
        weave.step()
        assertTrue(weave.stopped())
        weave.start()
        // Stopping makes all four threads count as rendered and stops the camera as well.
        weave.stop()
        assertTrue(weave.stopped())
        assertEquals(4, weave.numRenderedLines)
        assertTrue(weave.getCameraTween().stopped())
    }

    @Test
    fun videoSpecKeepsWholeSecondsAndCentresTheFrame() {
        // 95 frames at 30 fps is 3.17 s, kept as 3 whole seconds, so 3 * 24 = 72 frames. The
        // widths match, so the scale is 1, and orgY = (720 - 1280) / 2 = -280.
        val video = FrameDrawer.getVideoDrawerSpec(spec(Point(720, 1280), 95, 30, true), Point(720, 720), 24)
        assertEquals(72, video.numFrames)
        assertEquals(1f, video.frameScale)
        assertEquals(-280, video.orgY)
        assertFalse(video.realtime)

        // once the camera stops, the line being drawn moves up with the frame too
        val camera = CameraTween(SerialTween(listOf(Tween(1f, 1f, 1))), SerialTween(listOf(Tween(0f, 0f, 1))),
                SerialTween(listOf(Tween(0f, 0f, 1)))).apply { stop() }
        val picture = Bitmap.createBitmap(720, 720, Bitmap.Config.ARGB_8888)
        // The thread drawn at y 400 must show up at 400 - 280 = 120 and leave y 400 blank.
        WeaveLiner(video, listOf(PointF(100f, 400f), PointF(600f, 400f)), intArrayOf(0, 1), 255)
                .drawIncrementallyUpTo(Canvas(picture), camera, 0, 1f)
        assertTrue(JobsTest.darkness(picture, 600, 120, 2) > 0.9)
        assertFalse(JobsTest.darkness(picture, 600, 400, 2) > 0)
    }

    @Test
    fun surfaceReadyRunsOnceTheSizeIsKnown() {
        // A ready call made before surfaceChanged is held back, then run together with the later
        // call once the size is known.
        val callback = CanvasSurfaceHolderCallback(Robolectric.buildActivity(MainActivity::class.java).get()) {}
        val sizes = ArrayList<Pair<Point, Float>>()
        callback.ready { size, scale -> sizes.add(Pair(size, scale)) }
        assertTrue(sizes.isEmpty())
        callback.surfaceChanged(Host.Display(1080, 1920), 0, 1080, 1920)
        callback.ready { size, scale -> sizes.add(Pair(size, scale)) }
        // The 1080x1920 surface is drawn at 720x1280, with a scale of 720/1080.
        assertEquals(List(2) { Pair(Point(720, 1280), 720f / 1080) }, sizes)
    }

    @Test
    fun stopAfterTheAnimationEndedDrawsTheFinishedPicture() {
        // stops counts the end callbacks: one when the two-frame animation ends, and one after
        // stop().
        var stops = 0
        val host = Host(width = 100, height = 100)
        val display = host.display
        val callback = CanvasSurfaceHolderCallback(Robolectric.buildActivity(MainActivity::class.java).get()) { stops++ }
        callback.surfaceCreated(display)
        val drawer = SquareDrawer(spec(Point(100, 100), 2, 60, true), intArrayOf(10), intArrayOf(10), intArrayOf(80), 255)
        callback.start(drawer)
        host.idleUntil { stops == 1 }
        assertEquals(2, display.posts)
        callback.stop()
        host.idleUntil { stops == 2 }
        // Stopping after the end posts one more frame, the finished square with dark at its
        // centre.
        assertEquals(3, display.posts)
        assertTrue(JobsTest.darkness(display.frame(), 50, 50, 5) > 0.9)
    }

    @Test
    fun videoErrorPaths() {
        val drawer = SquareDrawer(spec(Point(64, 64), 3, 30, false), intArrayOf(8), intArrayOf(8), intArrayOf(40), 255)
        // A directory that doesn't exist makes write return null.
        assertNull(VideoWriter(File(context.cacheDir, "missing/video.mp4"), drawer).write { _, _ -> })
        val video = File(context.cacheDir, "video.mp4")
        val progress = ArrayList<Int>()
        // Each report is stored as done*10 + count, so 13, 23, 33 means three frames reported out
        // of 3.
        assertSame(video, VideoWriter(video, drawer).write { count, done -> progress.add(done * 10 + count) })
        assertEquals(listOf(13, 23, 33), progress)
        // a track that is no AAC: no mixed video, so the silent one is shared
        val track = File(context.cacheDir, "music.aac").apply { writeText("no sound") }
        assertNull(AVMuxer.mux(context, Uri.fromFile(track), video, File(context.cacheDir, "mixed.mp4")))
    }

    @Test
    fun unreadablePhotoOrUnrenderedPictureIsToldAndChangesNothing() {
        // Host is launched with a 20 s track, and the calculation finishes before the photo
        // chooser is used.
        val host = Host(trackMs = 20_000).launch()
        host.awaitCalculation()
        val img = host.app.img
        val (chooser, _) = JobsTest.chooser(host, R.id.photoButton)
        shadowOf(host.activity).receiveResult(chooser, android.app.Activity.RESULT_OK,
                android.content.Intent().setData(Uri.parse("content://nowhere/photo.jpg")))
        assertEquals("Could not open photo", ShadowToast.getTextOfLatestToast())
        assertSame(img, host.app.img)
        assertNull(shadowOf(host.activity).nextStartedActivityForResult)

        // while the animation replays, no finished picture is rendered
        host.click(R.id.animateButton)
        val posts = host.display.posts
        // More than two new posts show that the replay is running before the share is tried.
        host.idleUntil { host.display.posts > posts + 2 }
        host.activity.shareImage()
        assertEquals("Could not save image", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pinchZoomStaysWithinTenTimesAndUnderTheFingers() {
        val view = CropView(context, null)
        // Two fingers on y = 300 sit symmetric about x = 300 and are span apart.
        fun pinch(action: Int, span: Float, time: Long) {
            val props = Array(2) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
            val coords = Array(2) { MotionEvent.PointerCoords().apply { x = 300f + (it * 2 - 1) * span / 2; y = 300f } }
            view.onTouchEvent(MotionEvent.obtain(0, time, action, 2, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
        }
        fun gesture(spans: List<Float>) {
            // Each gesture resets the view to scale 1 at origin 0, so the two gestures don't
            // affect each other.
            view.updateParams(Point(720, 1280), 1f, Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888), 1f, 0f, 0f, 0, 10)
            view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300f - spans[0] / 2, 300f, 0))
            pinch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), spans[0], 10)
            for (i in 1 until spans.size) pinch(MotionEvent.ACTION_MOVE, spans[i], 10L + 20 * i)
        }
        // Spans from 100 to 60100 would zoom about 600 times, and the scale is held at 10.
        gesture(List(21) { 100f + 3000f * it })
        assertEquals(10f, view.imageParams.first)

        // a slow pinch, half a pixel an event: the image point under the fingers stays there
        gesture(List(201) { 400f + it / 2f })
        val (scale, orgX, orgY) = view.imageParams
        assertTrue(scale > 1.15f)
        assertEquals(300f, (300f - orgX) / scale, 0.1f)
        assertEquals(300f, (300f - orgY) / scale, 0.1f)
    }

    /**
     * Fills a FrameDrawerSpec with the given size, frame count, fps and realtime flag, and fixed
     * values for the rest.
     */
    private fun spec(size: Point, numFrames: Int, fps: Int, realtime: Boolean) =
            FrameDrawerSpec(1f, size, 1f, 0, 0, numFrames, fps, realtime)
}
