/*
 * Defines drawers that render an animation one frame per step onto a Canvas. A helper derives the
 * spec for a video copy from an on-screen spec.
 */
package com.lanbevik.stringface.draw

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Point

interface FrameDrawer {
    val spec : FrameDrawerSpec
    val image : Bitmap?

    var instruction: String

    fun start()
    fun stop()
    fun stopped() : Boolean

    fun step(canvas: Canvas)
    fun getVideoDrawer(videoSize: Point, fps: Int): FrameDrawer

    companion object {
        fun getVideoDrawerSpec(spec: FrameDrawerSpec, videoSize: Point, fps: Int) : FrameDrawerSpec {
            val scale = spec.frameSize.x.toFloat() / videoSize.x
            // Integer division runs first: 250 frames at 30 fps give 8, and 8 times 24 fps gives
            // 192.
            val vidNumFrames = spec.numFrames / spec.fps * fps
            val vidOrgX = spec.orgX
            val vidOrgY = ((videoSize.y - spec.frameSize.y / scale) / 2 + spec.orgY).toInt()
            return FrameDrawerSpec(1F, videoSize, scale, vidOrgX, vidOrgY, vidNumFrames, fps, false)
        }
    }
}
