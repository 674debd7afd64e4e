/*
 * Runs the main screen: it loads a photo, fits a face region into a frame shape, computes
 * string-art lines over it, and animates, exports and shares the result. Once the drawing surface
 * reports its frame size and scale, a bundled demo image and track are loaded and a recalculation
 * starts on a background thread. A recalculation reads the shared fields (scale, origin, point
 * count, line count, alpha, frame index), fills line arrays in batches, builds a FrameDrawer after
 * the first batch and starts the animation. Results from child activities come back through a map
 * of request-code handlers. Each handler updates those fields and usually triggers another
 * recalculation.
 */
package com.lanbevik.stringface

import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Point
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.SurfaceView
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.InterstitialAd
import com.lanbevik.stringface.av.AVMuxer
import com.lanbevik.stringface.av.VideoWriter
import com.lanbevik.stringface.draw.CanvasSurfaceHolderCallback
import com.lanbevik.stringface.draw.ContourDrawer
import com.lanbevik.stringface.draw.FrameDrawer
import com.lanbevik.stringface.draw.FrameDrawerSpec
import com.lanbevik.stringface.draw.WeaveDrawer
import com.lanbevik.stringface.img.ContourWeaver
import com.lanbevik.stringface.img.FaceRoi
import com.lanbevik.stringface.img.Frame
import com.lanbevik.stringface.img.LineWeaver
import com.lanbevik.stringface.util.AdMobUtil
import com.lanbevik.stringface.util.FileUtil
import com.lanbevik.stringface.util.ImageUtil
import com.lanbevik.stringface.util.MusicUtil
import com.lanbevik.stringface.util.ShareUtil

import java.io.File
import java.io.FileOutputStream

import kotlin.concurrent.thread

import org.opencv.android.OpenCVLoader
import org.opencv.android.Utils
import org.opencv.core.Mat

/**
 * Every control that floats over the surface is collected in `controls`, so it can be hidden while
 * a calculation or animation runs and shown again when the animation stops.
 */
class MainActivity : FullscreenActivity() {

    companion object {
        /**
         * Runs once, when the companion is first initialized, so OpenCV is loaded before any Mat
         * is created.
         */
        init {
            OpenCVLoader.initDebug()
        }

        /**
         * Output size of the exported video; the export is drawn at this size regardless of the
         * on-screen frame size.
         */
        private val VIDEO_SIZE = Point(720, 720)

        /**
         * The preview frame count is the animation length times this rate, so 60 s gives 60000 *
         * 60 / 1000 = 3600 frames.
         */
        private const val REALTIME_FPS = 60
        private const val VIDEO_FPS = 30

        /**
         * Animation length in milliseconds used when no music player exists.
         */
        private const val NO_MUSIC_DURATION = 60 * 1000

        private const val NUM_INITIAL_LINES = 10

        /**
         * Request codes for startActivityForResult; each one with a handler registered in
         * activityResultHandlers gets its result processed in onActivityResult.
         */
        private const val ACTIVITY_TAKE_PHOTO = 1
        private const val ACTIVITY_PICK_PHOTO = 2
        private const val ACTIVITY_CROP_PHOTO = 3
        private const val ACTIVITY_POINTS = 4
        private const val ACTIVITY_PICK_MUSIC = 5
        private const val ACTIVITY_LINES = 6
    }

    private val controls = ArrayList<View>() // controls to be shown over the surface
    /**
     * Maps a request code to the code that consumes that activity's successful result Intent.
     */
    private val activityResultHandlers = HashMap<Int, (data: Intent) -> Unit>()
    private var settingsDlg: Dialog? = null

    /**
     * Null when no track is loaded or MediaPlayer.create failed; every use goes through a safe
     * call.
     */
    var musicPlayer: MediaPlayer? = null
    var musicUri: Uri? = null

    /**
     * Selected frame shape, passed to PointsActivity to get the points and preview bitmap.
     */
    private var frameIdx = 0 // number of current frame in the collection
    /**
     * Stays null until the surface callback's ready block runs, and many methods dereference it
     * with !!. Photo, crop and update work must therefore wait until the surface is ready.
     */
    var frameSize: Point? = null // size of area occupied by face
    private var frameScale = 1.0f // from frame pixels to video pixels

    private var settingsStraight = true // draw straight string lines when true
    private var scale = 1.0f // how much to scale input image up/down to capture face area size
    private var orgX = 0.0f // starting x for image such that it has face in the center
    private var orgY = 0.0f // starting y for image such that it has face in the center
    private var numPoints = 300 // number of points to generate over frame shape
    private var numLines = 3000 // number of lines to draw
    private var lineAlpha = 12 // alpha value for lines

    private val canvasSurfaceHolderCallback = CanvasSurfaceHolderCallback(this, this::onAnimationStop)
    /**
     * Created during the first line batch of each update. startAnimation, shareImage and
     * getVideoDrawer all require it to be non-null.
     */
    private var drawer: FrameDrawer? = null

    /**
     * Cleared by every doUpdate and reloadMusic, so a cached video is reused only while the
     * parameters and the track stay unchanged.
     */
    private var shareVideoFile: File? = null // we keep the generated file so that we don't need to create it again if share option is changed

    /**
     * Loads an ad straight away and loads it again after each close. The two flags set here are
     * the ones shareVideo checks before showing an ad.
     */
    private fun initAdmobInterstitial() {
        interstitialAd = AdMobUtil.newInterstitialAd(this)
        interstitialAd!!.loadAd(AdMobUtil.newRequest(this))
        interstitialAd!!.setAdListener(object : AdListener() {
            override fun onAdLeftApplication() {
                interstitialAdLeftApp = true
            }

            override fun onAdClosed() {
                interstitialAdClosed = true
                interstitialAd!!.loadAd(AdMobUtil.newRequest(this@MainActivity))
            }
        })
    }

    /**
     * initSettingsDlg must run before the three seek-bar initialisers, because they dereference
     * settingsDlg.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        initAdmobBanner()
        initAdmobInterstitial()

        initCanvasView()
        initCameraButton()
        initPhotoButton()
        initCropButton()
        initSettingsButton()
        initSettingsDlg()
        initPointsSeekBar()
        initLinesSeekBar()
        initAlphaSeekBar()
        initPointsButton()
        initAnimateButton()
        initMusicButton()
        initShareButton()
        initLinesButton()

        hideControls(true) // so we don't show control until view is opened OK etc.

        // The first calculation waits for the surface, because demo needs frameSize. It runs on a
        // worker thread so the UI is not blocked.
        canvasSurfaceHolderCallback.ready { frameSize, frameScale ->
            this.frameSize = frameSize
            this.frameScale = frameScale

            thread { demo() }
        }
    }

    /**
     * Stops playback and drawing while the activity is hidden. onResume shows the controls again
     * and resets the ad flags, so an ad may be shown again.
     */
    override fun onPause() {
        stopAnimation()
        hideControls(true)

        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        hideControls(false)

        interstitialAdLeftApp = false
        interstitialAdClosed = true
    }

    /**
     * Cancelled results, results with no data and request codes with no registered handler are
     * ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK && data != null) {
            var handler = activityResultHandlers[requestCode]
            if (handler != null) {
                handler(data)
            }
        }
    }

    private fun initCanvasView() {
        val canvasView = findViewById<SurfaceView>(R.id.canvasView)

        canvasView.holder.addCallback(canvasSurfaceHolderCallback)
        // A touch stops the animation only after the calculation has finished. The listener always
        // returns true, so the touch is consumed.
        canvasView.setOnTouchListener { v, e ->
            if (finishedCalculation) { stopAnimation() }
            true
        }
    }

    private fun initCameraButton() {
        val cameraButton = findViewById<ImageButton>(R.id.cameraButton)
        controls.add(cameraButton)

        cameraButton.setOnClickListener() {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            startActivityForResult(intent, ACTIVITY_TAKE_PHOTO)
        }

        // Without an output URI, the camera app returns a small bitmap in the "data" extra. It
        // replaces the current image and the crop screen opens at once.
        activityResultHandlers[ACTIVITY_TAKE_PHOTO] = { data ->
            val photo: Bitmap = data.extras["data"] as Bitmap
            updateImage(photo)
            startCropActivity()
        }
    }

    private fun initPhotoButton() {
        val photoButton = findViewById<ImageButton>(R.id.photoButton)
        controls.add(photoButton)

        photoButton.setOnClickListener() {
            // setAction replaces ACTION_PICK, so the chooser is launched with ACTION_GET_CONTENT
            // for any image type.
            val intent = Intent(Intent.ACTION_PICK)
            intent.setType("image/*")
            intent.setAction(Intent.ACTION_GET_CONTENT)
            startActivityForResult(Intent.createChooser(intent, "Pick Photo"), ACTIVITY_PICK_PHOTO)
        }

        // A null result from loading the picked image shows a toast and keeps the old image.
        // Otherwise the flow is the same as the camera path.
        activityResultHandlers[ACTIVITY_PICK_PHOTO] = { data ->
            val imgUri: Uri = data.data
            val photo = ImageUtil.loadImageUri(this, imgUri, TmpFile.getExifFile(this))
            if (photo != null) {
                updateImage(photo)
                startCropActivity()
            } else {
                Toast.makeText(this, "Could not open photo", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun initCropButton() {
        val cropButton = findViewById<ImageButton>(R.id.cropButton)
        controls.add(cropButton)

        cropButton.setOnClickListener() {
            startCropActivity()
        }

        // The defaults here match the fields' initial values, so missing extras reset the image to
        // unscaled with its origin at 0,0.
        activityResultHandlers[ACTIVITY_CROP_PHOTO] = { data ->
            scale = data.getFloatExtra("scale", 1.0f)
            orgX = data.getFloatExtra("orgX", 0.0f)
            orgY = data.getFloatExtra("orgY", 0.0f)

            paramsUpdated()
        }
    }

    /**
     * Sends the current fit and frame settings, so the crop screen starts from the present state.
     * It needs frameSize, so it must not run before the surface is ready.
     */
    private fun startCropActivity() {
        val intent = Intent(this, CropActivity::class.java)
        intent.putExtra("frameWidth", frameSize!!.x)
        intent.putExtra("frameHeight", frameSize!!.y)
        intent.putExtra("frameScale", frameScale)
        intent.putExtra("scale", scale)
        intent.putExtra("orgX", orgX)
        intent.putExtra("orgY", orgY)
        intent.putExtra("frameIdx", frameIdx)
        intent.putExtra("numPoints", numPoints)
        startActivityForResult(intent, ACTIVITY_CROP_PHOTO)
    }

    private fun initSettingsButton() {
        val settingsButton = findViewById<ImageButton>(R.id.settingsButton)
        controls.add(settingsButton)

        settingsButton.setOnClickListener() {
            // settingsStraight is forced true here, so openSettingsDlg always shows the points
            // controls.
            settingsStraight = true // only option for now
            openSettingsDlg()
        }
    }

    /**
     * Shows the dialog before looking up its views, then shows or hides the points slider and
     * label according to the drawing mode.
     */
    private fun openSettingsDlg() {
        var settingsDlg = settingsDlg!!
        settingsDlg.show()

        var visibility = if (settingsStraight) View.VISIBLE else View.GONE;

        var pointsSeekBar = settingsDlg.findViewById<SeekBar>(R.id.pointsSeekBar)
        var pointsText = settingsDlg.findViewById<TextView>(R.id.pointsText)

        pointsSeekBar.visibility = visibility
        pointsText.visibility = visibility
    }

    /**
     * Stretches the dialog to full width with content height, copying the window's other
     * attributes unchanged.
     */
    private fun initSettingsDlg() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dlg_straight)

        val layoutParams = WindowManager.LayoutParams()
        val window = dialog.window

        layoutParams.copyFrom(window.attributes)

        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT

        window.attributes = layoutParams

        settingsDlg = dialog
    }

    private fun initPointsSeekBar() {
        val dlg = settingsDlg!!
        val seekBar = dlg.findViewById<SeekBar>(R.id.pointsSeekBar)
        val title = dlg.findViewById<TextView>(R.id.pointsText)

        controls.add(seekBar)
        controls.add(title)

        // The field and label follow the drag. The recalculation runs only on release, which also
        // closes the dialog, so dragging does not start many updates.
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(p0: SeekBar?, progress: Int, p2: Boolean) {
                numPoints = progressToNumPoints(progress)
                title.text = "Points: " + numPoints
            }

            override fun onStartTrackingTouch(p0: SeekBar?) {
            }

            override fun onStopTrackingTouch(p0: SeekBar?) {
                dlg.dismiss()
                paramsUpdated()
            }

            // Linear mapping: progress 0 gives 100 points and progress 4 gives the default 300.
            private fun progressToNumPoints(progress: Int): Int {
                return progress * 50 + 100
            }
        })
    }

    private fun initLinesSeekBar() {
        val dlg = settingsDlg!!
        val seekBar = dlg.findViewById<SeekBar>(R.id.linesSeekBar)
        val title = dlg.findViewById<TextView>(R.id.linesText)

        controls.add(seekBar)
        controls.add(title)

        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(p0: SeekBar?, progress: Int, p2: Boolean) {
                numLines = progressToNumLines(progress)
                title.text = "Lines: " + numLines
            }

            override fun onStartTrackingTouch(p0: SeekBar?) {
            }

            override fun onStopTrackingTouch(p0: SeekBar?) {
                dlg.dismiss()
                paramsUpdated()
            }

            // Progress 0 gives 1000 lines and progress 10 gives the default 3000.
            private fun progressToNumLines(progress: Int): Int {
                return progress * 200 + 1000
            }
        })
    }

    private fun initAlphaSeekBar() {
        val dlg = settingsDlg!!
        val seekBar = dlg.findViewById<SeekBar>(R.id.alphaSeekBar)
        val title = dlg.findViewById<TextView>(R.id.alphaText)

        controls.add(seekBar)
        controls.add(title)

        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(p0: SeekBar?, progress: Int, p2: Boolean) {
                // Progress 0 maps to 1 %, so lines are never fully transparent.
                val percent = progressToPercent(progress)
                title.text = "Dark: " + percent + "%"

                // Integer math rounds down: progress 4 gives 5 %, and 5 * 255 / 100 = 12, the
                // default alpha.
                lineAlpha = (percent * 255) / 100 // also convert from percent to 0 - 255
            }

            override fun onStartTrackingTouch(p0: SeekBar?) {
            }

            override fun onStopTrackingTouch(p0: SeekBar?) {
                dlg.dismiss()
                paramsUpdated()
            }

            private fun progressToPercent(progress: Int): Int {
                return 1 + progress
            }
        })
    }

    private fun initPointsButton() {
        var pointsButton = findViewById<ImageButton>(R.id.pointsButton)
        controls.add(pointsButton)

        // The preview is 64 dp square, converted to pixels with the display density.
        val dp = ImageUtil.getDisplayDensity(this)
        val size = (64 * dp).toInt()
        val sizeXY = Point(size, size)

        pointsButton.setImageBitmap(
            PointsActivity.getBitmap(this, 1.0f, frameIdx, sizeXY, 64))

        pointsButton.setOnClickListener() {
            val intent = Intent(this, PointsActivity::class.java)
            startActivityForResult(intent, ACTIVITY_POINTS)
        }

        // Takes the chosen frame index (0 if missing), redraws the button preview with it and
        // recalculates.
        activityResultHandlers[ACTIVITY_POINTS] = { data ->
            frameIdx = data.getIntExtra("frameIdx", 0)

            pointsButton.setImageBitmap(
                PointsActivity.getBitmap(this, 1.0f, frameIdx, sizeXY, 64))

            paramsUpdated()
        }
    }

    private fun initAnimateButton() {
        val animateButton = findViewById<ImageButton>(R.id.animateButton)
        controls.add(animateButton)

        animateButton.setOnClickListener() {
            startAnimation("Touch to stop")
        }
    }

    private fun initMusicButton() {
        val musicButton = findViewById<ImageButton>(R.id.musicButton)
        controls.add(musicButton)

        musicButton.setOnClickListener() {
            val intent = Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)
            startActivityForResult(Intent.createChooser(intent, "Pick Music"), ACTIVITY_PICK_MUSIC)
        }

        // ready is called with a block that ignores the frame size and scale. The drawer is made
        // again for the new track's length, and the animation plays from the start.
        activityResultHandlers[ACTIVITY_PICK_MUSIC] = { data ->
            reloadMusic(data.data)

            canvasSurfaceHolderCallback.ready { _, _ -> paramsUpdated() }
        }
    }

    private fun initShareButton() {
        val shareButton = findViewById<ImageButton>(R.id.shareButton)
        controls.add(shareButton)

        shareButton.setOnClickListener() {
            AlertDialog.Builder(this)
                .setTitle("Share")
                .setItems(
                    arrayOf("Share image", "Share video", "Cancel"),
                    DialogInterface.OnClickListener { dialog, which ->
                        when (which) {
                            0 -> shareImage()
                            1 -> shareVideo()
                        }
                    })
                .create().show()
        }
    }

    private fun initLinesButton() {
        val linesButton = findViewById<ImageButton>(R.id.linesButton)
        controls.add(linesButton)

        linesButton.setOnClickListener() {
            val intent = Intent(this, LinesActivity::class.java)
            startActivityForResult(intent, ACTIVITY_LINES)
        }
    }

    /**
     * MediaPlayer.create returns null when the URI cannot be played. The animation length then
     * falls back to NO_MUSIC_DURATION.
     */
    fun reloadMusic(uri: Uri?) {
        musicUri = uri
        shareVideoFile = null
        musicPlayer?.release()
        musicPlayer = MediaPlayer.create(this, musicUri)
    }

    private fun hideControls(hide: Boolean) {
        val visibility = if (hide) View.INVISIBLE else View.VISIBLE
        for (v in controls) {
            v.visibility = visibility
        }
    }

    /**
     * Stores the bitmap in App, where doUpdate reads it. It then turns the detected face region
     * into a scale and origin for the current frame size.
     */
    private fun updateImage(img: Bitmap) {
        (this.getApplication() as App).img = img;
        // find roi on the image
        val roi = FaceRoi.detect(img)
        val params = FaceRoi.roiToImageParams(frameSize!!, roi)
        scale = params.first
        orgX = params.second
        orgY = params.third
    }

    /**
     * Runs off the UI thread. Locking the activity makes recalculations run one at a time, so fast
     * slider changes queue up instead of overlapping.
     */
    private fun paramsUpdated() {
        thread {
            synchronized(this) {
                doUpdate()
            }
        }
    }

    /**
     * Bundled track and image used for the first calculation after launch.
     */
    fun demo() {
        reloadMusic(FileUtil.getResourceUri(this, R.raw.sunday_service))
        updateImage(ImageUtil.loadImageResource(this, R.drawable.venus))
        paramsUpdated()
    }

    /**
     * Must run on a worker thread: it does image processing and calls startAnimation, which
     * switches to the UI thread only to hide controls.
     */
    private fun doUpdate() {
        shareVideoFile = null
        runOnUiThread() { hideControls(true) }

        val app = getApplication() as App;
        // now extract the image within frame using roi
        val srcImg = app.img!!
        // Cuts the region selected by scale and origin out of the source image at frame size. It
        // is then converted to a Mat and detail-enhanced as a gray image.
        val roi = FaceRoi.extract(srcImg, scale, orgX, orgY, frameSize!!)
        // enhance details of roi as gray image
        val srcMat = Mat()
        Utils.bitmapToMat(roi, srcMat)
        val grayMat = ImageUtil.detailEnhanceGray(srcMat)
        val rows = grayMat.rows()
        val cols = grayMat.cols()
        // Sized for one byte per pixel and filled row by row, as the line weavers' input.
        val det = ByteArray(rows * cols)
        grayMat.get(0, 0, det)

        // calc lines

        finishedCalculation = false

        // Chooses straight woven lines or the stamped-contour variant; only the straight mode can
        // currently be selected.
        if (settingsStraight) {
            updateStraightLines(rows, cols, det, app)
        } else {
            updateStampLines(rows, cols, det)
        }

        // The canvas touch listener can stop the animation only after this flag is set.
        finishedCalculation = true

        // stop animation once calculation is done
        stopAnimation()
    }

    /**
     * Builds the frame's points and contour mask, then fills `lines` batch by batch with
     * LineWeaver. The finished points and lines are stored in App.
     */
    private fun updateStraightLines(rows: Int, cols: Int, det: ByteArray, app: App) {
        val points = PointsActivity.getPoints(this, frameIdx, frameSize!!, numPoints)
        // The mask is copied into a byte array of the same rows * cols layout as `det`.
        val contourMask = Frame.getContourMask(frameSize!!, points)
        val mask = ByteArray(rows * cols)
        contourMask.get(0, 0, mask)

        val pointsX = FloatArray(numPoints)
        val pointsY = FloatArray(numPoints)
        for (i in 0 until numPoints) {
            val point = points[i]
            pointsX[i] = point.x;
            pointsY[i] = point.y
        }

        // One slot more than the line count, passed to both the weaver and the drawer.
        val lines = IntArray(numLines + 1)

        val numFrames = getAnimationDuration() * REALTIME_FPS / 1000
        startUpdate(numLines) { start, end ->
            LineWeaver.getLines(
                rows, cols, det, mask, pointsX, pointsY, lines, start, end, lineAlpha)
            // The drawer is built after the first batch only. startUpdate then calls
            // startAnimation, which needs a non-null drawer.
            if (start == 0) {
                val spec = FrameDrawerSpec(
                    ImageUtil.getDisplayDensity(this), frameSize!!, frameScale,
                    0, 0, numFrames, REALTIME_FPS, true)
                drawer = WeaveDrawer(spec, points, lines, lineAlpha)
            }
        }

        // save for later animation
        app.points = points
        app.lines = lines
    }

    /**
     * Uses fixed settings: 3000 lines and 50 points on an 80x80 grid. It also overwrites numPoints
     * with 50, which later crop intents and straight updates will use.
     */
    private fun updateStampLines(rows: Int, cols: Int, det: ByteArray) {
        // fixed settings
        val lines = 3000
        val endsIdx = IntArray(lines)
        val endsX = IntArray(lines)
        val endsY = IntArray(lines)
        val contrast = FloatArray(lines)
        val numFrames = getAnimationDuration() * REALTIME_FPS / 1000
        val displayDensity = ImageUtil.getDisplayDensity(this)
        val fillSize = this.frameSize!!
        val spec = FrameDrawerSpec(displayDensity, fillSize, frameScale, 0, 0, numFrames, REALTIME_FPS, true)
        val nPoints = 50
        val dstSizeXY = Point(80, 80)
        val points = PointsActivity.getPoints(this, frameIdx, dstSizeXY, nPoints)
        numPoints = nPoints

        val baseLineAlpha = 12
        // Example: frameScale 2 gives dec = 0.25, so the drawer alpha is (12 * 0.25).toInt() = 3,
        // while the weaver still gets the base 12.
        val dec = (1 / frameScale)*(1 / frameScale); // alpha grows with the inverse square of the frame scale
        val lineAlpha = (baseLineAlpha * dec).toInt()
        // Created before any batch runs, since this updater does not create a drawer itself.
        drawer = ContourDrawer(
            spec, points, dstSizeXY, endsIdx, endsX, endsY, contrast, lineAlpha)

        val pointsX = FloatArray(nPoints)
        val pointsY = FloatArray(nPoints)
        for (i in 0 until nPoints) {
            val point = points[i]
            pointsX[i] = point.x;
            pointsY[i] = point.y
        }

        startUpdate(lines) { start, end ->
            ContourWeaver.getContours(
                cols, rows, det, dstSizeXY.x, dstSizeXY.y, pointsX, pointsY,
                endsIdx, endsX, endsY, contrast, start, end, baseLineAlpha)
        }
    }

    /**
     * Calls updater over ranges of line indices. The first batch is 0..10, and the animation
     * starts right after it. Each of the next 29 batches starts at the previous end + 1 and spans
     * 20 more: 11..31, 32..52, up to 599..619. A last call then covers 620 up to `lines`.
     */
    private fun startUpdate(lines: Int, updater: (start: Int, end: Int) -> Unit) {
        // make the first lines ready fast for quick feedback

        updater(0, NUM_INITIAL_LINES)
        startAnimation("Calculating...")

        var end = NUM_INITIAL_LINES
        for (i in 1 .. 29) {
            val start = end + 1
            end = start + 20
            updater(start, end)
        }

        updater(end + 1, lines)
    }

    /**
     * Restarts the music from the beginning and hands the current drawer to the surface callback.
     * Controls stay hidden until onAnimationStop runs.
     */
    fun startAnimation(instruction: String) {
        runOnUiThread() { hideControls(true) }
        musicPlayer?.seekTo(0)
        musicPlayer?.start()
        drawer!!.instruction = instruction
        canvasSurfaceHolderCallback.start(drawer!!)
    }

    /**
     * Pauses rather than stops the player, so startAnimation can seek back and play again.
     */
    private fun stopAnimation() {
        musicPlayer?.pause()
        canvasSurfaceHolderCallback.stop()
    }

    /**
     * Passed to the surface callback as its stop handler. Visibility changes are posted to the UI
     * thread because the callback may arrive on another thread.
     */
    private fun onAnimationStop() {
        runOnUiThread() { hideControls(false) }
    }

    /**
     * Duration in milliseconds of the loaded track, or 60 s when there is none.
     */
    private fun getAnimationDuration(): Int {
        return musicPlayer?.duration ?: NO_MUSIC_DURATION
    }

    /**
     * Both a missing rendered image and a failed save show the same toast; otherwise the PNG file
     * is shared.
     */
    fun shareImage() {
        val image = drawer!!.image

        if (image == null) {
            Toast.makeText(this, "Could not save image", Toast.LENGTH_SHORT).show()
            return
        }

        val saveFile = saveImage(image)
        if (saveFile == null) {
            Toast.makeText(this, "Could not save image", Toast.LENGTH_SHORT).show()
            return
        }

        ShareUtil.shareFile(this, "Share image", "image/*", saveFile)
    }

    private fun saveImage(image: Bitmap): File? {
        try {
            var saveFile = TmpFile.getShareImageFile(this)
            FileOutputStream(saveFile).use { fileOutputStream ->
                // PNG is lossless, so the quality value 90 is ignored by Bitmap.compress.
                image.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream)
            }
            return saveFile
        } catch (ex: Exception) {
            Log.e(javaClass.name, "saveImage", ex)
            return null
        }
    }

    /**
     * Asks the current drawer for a separate drawer at VIDEO_SIZE and VIDEO_FPS, so the export
     * does not depend on the screen size or the 60 fps preview.
     */
    fun getVideoDrawer(): FrameDrawer {
        return drawer!!.getVideoDrawer(VIDEO_SIZE, VIDEO_FPS)
    }

    /**
     * Encodes the frames on a worker thread with a progress dialog. It then adds the music when a
     * track is loaded, or shares the silent video if that fails. The file is cached until the next
     * doUpdate or track change.
     */
    fun shareVideo() {
        if (shareVideoFile != null) {
            doShareVideo(shareVideoFile!!)
            return
        }

        val dialog = ProgressDialog(this)
        dialog.setTitle("Creating video frames")
        dialog.setMessage("Please wait, it may take a few minutes...")
        dialog.setIndeterminate(false)
        dialog.setCancelable(false)
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        dialog.show()

        thread {
            val videoDrawer = getVideoDrawer()
            val avWriter = VideoWriter(TmpFile.getShareVideoOnlyFile(this), videoDrawer)
            interstitialAdClosed = true // allow showing an ad while the video is drawn
            // The progress callback runs on the writer's thread, so dialog and ad updates are
            // posted to the UI thread.
            val videoOnly = avWriter.write { frameCnt, currFrame ->
                runOnUiThread {
                    dialog.max = frameCnt
                    dialog.progress = currFrame

                    val pct100 = (currFrame * 100) / frameCnt
                    // An ad is tried at each whole 5 % step from 5 to 95, only when one is loaded,
                    // the user has not left the app through an ad, and no ad is currently open.
                    if (pct100 > 0 && pct100 < 100 && (pct100 % 5) == 0) {
                        if (interstitialAd!!.isLoaded && !interstitialAdLeftApp && interstitialAdClosed) {
                            interstitialAd!!.show()
                            interstitialAdClosed = false // prevent showing more while ad is running
                        }
                    }
                }
            }

            // A null result means the video could not be written; the dialog is dismissed and only
            // a toast is shown.
            runOnUiThread() {
                if (videoOnly == null) {
                    dialog.dismiss()
                    Toast.makeText(this, "Could not save video", Toast.LENGTH_SHORT).show()
                } else if (musicPlayer != null && musicUri != null) {
                    dialog.setTitle("Mixing music and video")
                    dialog.setMessage("Please wait, it may take a minute more...")
                    dialog.setIndeterminate(true)

                    // The track is converted to AAC first. If conversion fails, the silent video
                    // is shared instead.
                    MusicUtil.convertToAac(this, musicUri!!, TmpFile.getMusicFile(this)) { musicAacOrNull ->
                        if (musicAacOrNull == null) {
                            dialog.dismiss()
                            doShareVideo(videoOnly)
                        } else {
                            dialog.dismiss()

                            // If muxing returns null, the silent video is used, so a video is
                            // always shared.
                            val mixed =
                                AVMuxer.mux(this, musicAacOrNull, videoOnly, TmpFile.getShareVideoFile(
                                    this)) ?: videoOnly

                            doShareVideo(mixed)
                        }
                    }
                } else {
                    dialog.dismiss()
                    doShareVideo(videoOnly)
                }
            }
        }
    }

    /**
     * Records the file so that a later share reuses it without encoding again.
     */
    private fun doShareVideo(file: File) {
        shareVideoFile = file
        ShareUtil.shareFile(this, "Share video", "video/*", file)
    }

    internal var interstitialAd: InterstitialAd? = null
	/**
	 * Set when the user leaves the app through an ad and cleared in onResume; while it is set, no
	 * further ad is shown.
	 */
	var interstitialAdLeftApp = false
	/**
	 * True when no ad is open. It is set false right after showing an ad, and set true again when
	 * the ad closes, on resume and at the start of each export.
	 */
	var interstitialAdClosed = true
	/**
	 * Written by the update thread and read by the touch listener to decide whether a touch may
	 * stop the animation.
	 */
	private var finishedCalculation = false
}
