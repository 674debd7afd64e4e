/*
 * Keeps the picked image, the frame points and the line sequence on the Application object so
 * every activity can share them, and starts loading the audio converter library at launch.
 */
package com.lanbevik.stringface

import android.app.Application
import android.graphics.Bitmap
import android.graphics.PointF
import cafe.adriel.androidaudioconverter.AndroidAudioConverter
import cafe.adriel.androidaudioconverter.callback.ILoadCallback

class App : Application() {
    var img : Bitmap? = null
    var points : List<PointF>? = null
    var lines : IntArray? = null

    override fun onCreate() {
        super.onCreate()

        // Both load callbacks are empty, so startup carries on the same way whether loading
        // succeeds or fails.
        AndroidAudioConverter.load(this, object : ILoadCallback {
            override fun onSuccess() {

            }

            override fun onFailure(error: Exception) {

            }
        })
    }
}
