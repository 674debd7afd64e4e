/*
 * Robolectric tests that drive each user job through MainActivity's buttons and the activities and
 * dialogs it starts. Every test launches a Host, waits for the first calculation to settle, and
 * then plays the other side of each intent. It does this by building the started activity, or by
 * sending a result back with receiveResult. Checks read the app's state, the results' extras and
 * pixels from posted frames or shared files; the companion holds the helpers for choosers, shares
 * and dark-pixel counts.
 */
package com.lanbevik.stringface

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.BitmapDrawable
import android.media.ExifInterface
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.SurfaceView
import android.widget.GridView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import java.io.File
import org.jcodec.common.io.NIOUtils
import org.jcodec.containers.mp4.demuxer.MP4Demuxer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import org.robolectric.shadows.ShadowMediaPlayer

/** One test for each job, driven as a user runs it, the host's part played by [Host]. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {

    @Test
    fun launchAndDemo() {
        val host = Host().launch()
        // The first frames are posted while the controls are still hidden.
        host.idleUntil { host.display.posts > 0 }
        assertFalse(host.controlsShown())
        val lines = host.awaitCalculation()

        assertEquals(480, host.app.img!!.width)
        assertEquals(3000, host.activity.musicPlayer!!.duration)
        // 3001 point indices for 3000 lines: line k runs from entry k - 1 to entry k, starting at
        // point 0, and every index is below the 300 points.
        assertEquals(3001, lines.size)
        assertEquals(0, lines[0])
        assertTrue(lines.all { it in 0 until 300 })
        // the finished picture: threads dark in the middle of the frame, the ground outside white
        val frame = host.display.frame()
        // Radius 100 covers a 201 × 201 square around (310, 590), and more than 30% of it must be
        // dark.
        assertTrue(darkness(frame, 310, 590, 100) > 0.3)
        assertEquals(Color.WHITE, frame.getPixel(5, 5))
    }

    @Test
    fun takePhoto() {
        val host = Host().launch()
        host.awaitCalculation()
        host.click(R.id.cameraButton)
        val camera = shadowOf(host.activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)

        val photo = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888)
        // The camera's thumbnail comes back as the data extra, and that same bitmap becomes the
        // app's image.
        shadowOf(host.activity).receiveResult(camera, Activity.RESULT_OK, Intent().putExtra("data", photo))

        assertSame(photo, host.app.img)
        val crop = shadowOf(host.activity).nextStartedActivityForResult.intent
        assertEquals(CropActivity::class.java.name, crop.component!!.className)
        // The crop scale is the frame width over the photo's width: 720 / 160 = 4.5.
        assertEquals(720 / 160f, crop.getFloatExtra("scale", 0f), 1e-4f)
    }

    @Test
    fun pickPhoto() {
        val host = Host().launch()
        host.awaitCalculation()
        val (chooser, pick) = chooser(host, R.id.photoButton)
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        assertEquals("image/*", pick.type)

        // a 3000 x 2000 photo taken with the camera turned: sampled by 2, then rotated by 90 degrees
        val file = File(host.activity.cacheDir, "photo.jpg")
        file.outputStream().use {
            Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it)
        }
        ExifInterface(file.path).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        // The chooser's result carries the file's Uri, as a gallery pick would.
        shadowOf(host.activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))

        assertEquals(1000, host.app.img!!.width)
        assertEquals(1500, host.app.img!!.height)
        // The loaded photo goes straight on to cropping.
        assertEquals(CropActivity::class.java.name,
                shadowOf(host.activity).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test
    fun crop() {
        val host = Host().launch()
        val before = host.awaitCalculation()
        host.click(R.id.cropButton)
        val intent = shadowOf(host.activity).nextStartedActivityForResult.intent
        // scale, orgX and orgY map frame units to the crop screen: a frame point (x, y) sits at (x
        // × scale + orgX, y × scale + orgY).
        val scale = intent.getFloatExtra("scale", 0f)
        val orgX = intent.getFloatExtra("orgX", 0f)
        val orgY = intent.getFloatExtra("orgY", 0f)

        val cropActivity = Robolectric.buildActivity(CropActivity::class.java, intent).setup().get()
        val view = cropActivity.findViewById<CropView>(R.id.cropView)
        // Waits until the view's image parameters carry the intent's scale before drawing it.
        host.idleUntil { view.imageParams.first == scale }
        // the image under the frame's points: the oval's middle and point 0 (at the bottom) are dark
        val drawn = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)
        view.draw(android.graphics.Canvas(drawn))
        // Radius 4 checks a 9 × 9 square at frame point (240, 250), and more than 80% of it must
        // be dark.
        assertTrue(darkness(drawn, (240 * scale + orgX).toInt(), (250 * scale + orgY).toInt(), 4) > 0.8)
        // Point 0 of shape 0 with 300 points, for a 720 × 1280 frame; frameShape uses the same
        // call to check the app's points.
        val point0 = PointsActivity.getPoints(cropActivity, 0, Point(720, 1280), 300)[0]
        assertTrue(darkness(drawn, point0.x.toInt(), point0.y.toInt(), 1) > 0.5)

        // one finger pans by (50, 30) screen pixels, which are frame units here
        for ((action, x, y) in listOf(Triple(MotionEvent.ACTION_DOWN, 100f, 100f),
                Triple(MotionEvent.ACTION_MOVE, 150f, 130f), Triple(MotionEvent.ACTION_UP, 150f, 130f))) {
            // The three events make one drag from (100, 100) to (150, 130).
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        }
        cropActivity.findViewById<ImageButton>(R.id.okButton).performClick()
        val result = shadowOf(cropActivity).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(cropActivity).resultCode)
        // The origin moves by the drag, to within 0.001.
        assertEquals(orgX + 50, result.getFloatExtra("orgX", 0f), 1e-3f)
        assertEquals(orgY + 30, result.getFloatExtra("orgY", 0f), 1e-3f)

        // Sending the crop result back to MainActivity starts a recalculation;
        // awaitCalculation(before) waits for its new array, whose lines must differ.
        shadowOf(host.activity).receiveResult(intent, Activity.RESULT_OK, result)
        val after = host.awaitCalculation(before)
        assertFalse(after.contentEquals(before))
    }

    @Test
    fun settings() {
        val host = Host().launch()
        val before = host.awaitCalculation()
        host.click(R.id.settingsButton)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)

        fun slide(bar: Int, text: Int, progress: Int): String {
            dialog.findViewById<SeekBar>(bar).progress = progress
            return dialog.findViewById<TextView>(text).text.toString()
        }
        assertEquals("Points: 200", slide(R.id.pointsSeekBar, R.id.pointsText, 2))
        assertEquals("Dark: 10%", slide(R.id.alphaSeekBar, R.id.alphaText, 9))
        assertEquals("Lines: 2000", slide(R.id.linesSeekBar, R.id.linesText, 5))
        val linesBar = dialog.findViewById<SeekBar>(R.id.linesSeekBar)
        // Letting go of the lines bar closes the dialog and recalculates with the new values.
        shadowOf(linesBar).onSeekBarChangeListener.onStopTrackingTouch(linesBar)
        assertFalse(dialog.isShowing)

        val lines = host.awaitCalculation(before)
        // 2000 lines give 2001 indices, over the 200 points set above.
        assertEquals(2001, lines.size)
        assertEquals(200, host.app.points!!.size)
    }

    @Test
    fun frameShape() {
        val host = Host().launch()
        val before = host.awaitCalculation()
        val button = host.activity.findViewById<ImageButton>(R.id.pointsButton)
        // The button's current picture, kept to check that it changes with the shape.
        val preview = (button.drawable as BitmapDrawable).bitmap
        host.click(R.id.pointsButton)
        val intent = shadowOf(host.activity).nextStartedActivityForResult.intent

        val points = Robolectric.buildActivity(PointsActivity::class.java, intent).setup().get()
        val grid = points.findViewById<GridView>(R.id.gridView)
        // 31 frame shapes are offered; the last thumbnail must have a dark pixel inside a
        // one-pixel border.
        assertEquals(31, grid.adapter.count)
        val thumbnail = grid.adapter.getView(30, null, grid) as ImageView
        assertTrue((thumbnail.drawable as BitmapDrawable).bitmap.let { darkness(it, it.width / 2, it.height / 2, it.width / 2 - 1) } > 0)
        shadowOf(grid).performItemClick(5)
        val result = shadowOf(points).resultIntent
        // Picking item 5 returns it as frameIdx.
        assertEquals(5, result.getIntExtra("frameIdx", -1))

        shadowOf(host.activity).receiveResult(intent, Activity.RESULT_OK, result)
        assertFalse((button.drawable as BitmapDrawable).bitmap.sameAs(preview))
        host.awaitCalculation(before)
        // The app's points are exactly those of shape 5 with 300 points for the activity's frame
        // size.
        assertEquals(PointsActivity.getPoints(host.activity, 5, host.activity.frameSize!!, 300), host.app.points)
    }

    @Test
    fun animate() {
        val host = Host(trackMs = 20_000).launch()
        host.awaitCalculation()
        val player = host.activity.musicPlayer!!
        // Seeks to 5 s before animating; the position stays under 5 s once playing, so playback
        // does not go on from the seek.
        player.seekTo(5000)
        host.click(R.id.animateButton)
        val posts = host.display.posts
        host.idleUntil { host.display.posts > posts + 5 }
        assertFalse(host.controlsShown())
        assertTrue(player.isPlaying)
        assertTrue(player.currentPosition < 5000)

        val surface = host.activity.findViewById<SurfaceView>(R.id.canvasView)
        // A touch on the surface ends the animation; the controls come back and the music stops.
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        host.idleUntil { host.controlsShown() && host.display.quietMs() > 300 }
        assertFalse(player.isPlaying)
    }

    @Test
    fun music() {
        val host = Host(trackMs = 1000).launch()
        val before = host.awaitCalculation()
        val (chooser, pick) = chooser(host, R.id.musicButton)
        assertEquals(Intent.ACTION_PICK, pick.action)
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, pick.data)

        val track = Uri.parse("content://media/external/audio/media/7")
        // Media info for the picked Uri's data source makes the player report 2 s for it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.activity, track), ShadowMediaPlayer.MediaInfo(2000, 0))
        val posts = host.display.posts
        shadowOf(host.activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(track))

        assertEquals(track, host.activity.musicUri)
        assertEquals(2000, host.activity.musicPlayer!!.duration)
        host.awaitCalculation(before)
        // The recalculation for the new track posted new frames.
        assertTrue(host.display.posts > posts)

        // the track's 2 s give the animation 120 frames at 60 a second
        val replay = host.display.posts
        host.click(R.id.animateButton)
        host.idleUntil { host.display.posts > replay + 5 }
        assertFalse(host.controlsShown())
        assertTrue(host.activity.musicPlayer!!.isPlaying)
        host.idleUntil { host.controlsShown() && host.display.quietMs() > 300 }
        // Exactly 120 frames are posted from the click until the display goes quiet.
        assertEquals(120, host.display.posts - replay)
    }

    @Test
    fun shareImage() {
        val host = Host().launch()
        host.awaitCalculation()
        val shared = share(host, 0)
        assertEquals("image/*", shared.type)
        // The shared PNG is read back from the provider's Uri through the content resolver.
        val png = host.activity.contentResolver.openInputStream(stream(shared)).use { BitmapFactory.decodeStream(it) }
        assertEquals(720, png.width)
        assertEquals(720, png.height)
        // The square frame is dark around (310, 310): over 30% of a 201 × 201 square.
        assertTrue(darkness(png, 310, 310, 100) > 0.3)
    }

    @Test
    fun shareVideo() {
        val host = Host(trackMs = 1000).launch()
        host.awaitCalculation()
        val shared = share(host, 1)
        assertEquals("video/*", shared.type)
        assertEquals("stringface_share.mp4", stream(shared).lastPathSegment)
        val progress = ShadowDialog.getLatestDialog() as ProgressDialog
        assertFalse(progress.isShowing)
        // A 1 s track gives 30 frames, and the progress dialog is already closed by the time the
        // chooser starts.
        assertEquals(30, progress.max)
        // an interstitial was shown while the frames were drawn
        assertFalse(host.activity.interstitialAdClosed)

        val file = File(host.activity.getExternalFilesDir(android.os.Environment.DIRECTORY_MOVIES), "stringface_share.mp4")
        NIOUtils.readableChannel(file).use {
            val demuxer = MP4Demuxer.createMP4Demuxer(it)
            val video = demuxer.videoTrack.meta
            // The file holds 30 video frames, 720 wide, and one audio track.
            assertEquals(30, video.totalFrames)
            assertEquals(720, video.videoCodecMeta.size.width)
            assertEquals(1, demuxer.audioTracks.size)
        }

        // cached until the next recalculation: shared again at once
        val modified = file.lastModified()
        // The same Uri and an unchanged modification time show that the file was not written
        // again.
        assertEquals(stream(shared), stream(share(host, 1)))
        assertEquals(modified, file.lastModified())

        // another track, which can't be read: a new video of its length, shared silent
        val track = Uri.parse("content://nowhere/track.mp3")
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.activity, track), ShadowMediaPlayer.MediaInfo(2000, 0))
        val lines = host.app.lines
        val (chooser, _) = chooser(host, R.id.musicButton)
        shadowOf(host.activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(track))
        // Waits for the recalculation that the new track starts.
        host.awaitCalculation(lines)
        assertEquals("stringface_share_video_only.mp4", stream(share(host, 1)).lastPathSegment)
        // 2 s give 60 frames, twice as many as the first share.
        assertEquals(60, (ShadowDialog.getLatestDialog() as ProgressDialog).max)
    }

    @Test
    fun lines() {
        val host = Host().launch()
        val lines = host.awaitCalculation()
        host.click(R.id.linesButton)
        val intent = shadowOf(host.activity).nextStartedActivityForResult.intent
        val activity = Robolectric.buildActivity(LinesActivity::class.java, intent).setup().get()
        val text = activity.findViewById<TextView>(R.id.linesText)
        val preview = text.text.toString()
        // The preview numbers lines and points from 1, and each later line shows only its end
        // point.
        assertTrue(preview.contains("Number of lines: 3000\n\nLine 1: point 1 -> point ${lines[1] + 1}\nLine 2: -> point"))
        assertTrue(preview.endsWith("Line 9: -> point ${lines[9] + 1}\n... (please pay to see the rest)"))

        val offer = ShadowAlertDialog.getLatestAlertDialog()
        shadowOf(offer).clickOnItem(0) // pay: the stand-in answers unpaid
        assertEquals(preview, text.text.toString())
        // Item 1 starts a viewing intent for a fixed video page.
        shadowOf(offer).clickOnItem(1)
        assertEquals(Uri.parse("https://www.youtube.com/watch?v=zDjbvPmK_Mc"),
                shadowOf(activity).nextStartedActivity.data)

        activity.showLinesDescription() // as after a purchase; only a test can get here
        host.idleUntil { text.text.endsWith("Line 3000: -> point ${lines[3000] + 1}\n") }
        activity.findViewById<ImageButton>(R.id.shareLines).performClick()
        val shared = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared text is exactly the listing.
        assertEquals(text.text.toString(), shared.getCharSequenceExtra(Intent.EXTRA_TEXT).toString())
    }

    companion object {
        /** Clicks [button]; the chooser that it starts, and the intent that the chooser offers. */
        fun chooser(host: Host, button: Int): Pair<Intent, Intent> {
            host.click(button)
            val chooser = shadowOf(host.activity).nextStartedActivityForResult.intent
            // The offered intent is the chooser's EXTRA_INTENT, which must be present.
            return Pair(chooser, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!)
        }

        /** Share dialog item [item], then the intent that the chooser offers. */
        fun share(host: Host, item: Int): Intent {
            // Drains earlier started activities, so the one caught below comes from this share.
            while (shadowOf(host.activity).nextStartedActivity != null) continue
            host.click(R.id.shareButton)
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
            var chooser: Intent? = null
            // Runs the looper until an activity starts, then keeps it: the chooser, started once
            // the shared file is ready.
            host.idleUntil { shadowOf(host.activity).nextStartedActivity?.also { chooser = it } != null }
            return chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        }

        fun stream(shared: Intent): Uri {
            val uri = shared.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
            // Every shared Uri must carry the app's FileProvider authority.
            assertEquals("com.lanbevik.stringface.provider", uri.authority)
            return uri
        }

        /** The share of dark pixels in the square of half side [r] around (x, y). */
        fun darkness(bmp: Bitmap, x: Int, y: Int, r: Int): Double {
            var dark = 0
            var all = 0
            // Covers (2r + 1)² pixels, e.g. 201 × 201 for r = 100; the square must lie inside the
            // bitmap, since getPixel throws outside it.
            for (yy in y - r..y + r) for (xx in x - r..x + r) {
                all++
                val p = bmp.getPixel(xx, yy)
                // Dark means mostly opaque with red under 200, so white and transparent pixels
                // both count as light.
                if (Color.alpha(p) > 128 && Color.red(p) < 200) dark++
            }
            return dark.toDouble() / all
        }
    }
}
