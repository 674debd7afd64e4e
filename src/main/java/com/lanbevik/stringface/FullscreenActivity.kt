/*
 * Base for the app's screens. It hides the title bar and status bar on creation and offers a
 * helper that loads a banner ad into the layout's adView.
 */
package com.lanbevik.stringface

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.Window
import android.view.WindowManager
import com.google.android.gms.ads.AdView
import com.lanbevik.stringface.util.AdMobUtil

abstract class FullscreenActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature only works before content is set, so subclasses must call
        // super.onCreate before setContentView.
        setFullscreen()
    }

    private fun setFullscreen() {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Needs a layout with R.id.adView, so call it after setContentView.
     */
    protected fun initAdmobBanner() {
        val adView = findViewById<AdView>(R.id.adView)
        adView.loadAd(AdMobUtil.newRequest(this))
    }
}
