/*
 * Lets the user pan and zoom the shared image under a frame overlay, then returns the chosen zoom
 * and origin to the caller. The starting frame size, frame scale, zoom, origin, frame index and
 * point count arrive as intent extras and are handed to CropView. The OK button reads the view's
 * current values and returns them under the same keys they came in with.
 */
package com.lanbevik.stringface

import android.app.Activity
import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.widget.ImageButton

class CropActivity : FullscreenActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_crop)

        initAdmobBanner()
        initCropView()
        initOkButton()
    }

    private fun initCropView() {
        // App.img must be set before this activity starts, or the !! throws.
        val img = (application as App).img!!

        val frameWidth = intent.getIntExtra("frameWidth", 0)
        val frameHeight = intent.getIntExtra("frameHeight", 0)
        val frameScale = intent.getFloatExtra("frameScale", 1f)
        val frameSize = Point(frameWidth, frameHeight)

        val scale = intent.getFloatExtra("scale", 1f)
        val orgX = intent.getFloatExtra("orgX", 0f)
        val orgY = intent.getFloatExtra("orgY", 0f)
        val frameIdx = intent.getIntExtra("frameIdx", 0)
        // Missing extras fall back to defaults: 150 points, frame scale 1, zoom 1 and origin 0.
        val numPoints = intent.getIntExtra("numPoints", 150)

        val cropView = findViewById<CropView>(R.id.cropView)
        // The view is filled on the UI thread, the one that draws it.
        runOnUiThread {
            cropView.updateParams(frameSize, frameScale, img, scale, orgX, orgY,
                    frameIdx, numPoints)
        }
    }

    private fun initOkButton() {
        val okButton = findViewById<ImageButton>(R.id.okButton)
        okButton.setOnClickListener { view ->
            val cropView = findViewById<CropView>(R.id.cropView)
            val imageParams = cropView.imageParams
            val result = Intent()
            result.putExtra("scale", imageParams.first)
            result.putExtra("orgX", imageParams.second)
            result.putExtra("orgY", imageParams.third)
            setResult(Activity.RESULT_OK, result)
            finish()
        }
    }
}
