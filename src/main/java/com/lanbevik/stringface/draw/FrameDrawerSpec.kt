/*
 * Holds the immutable settings a drawer reads: density, frame size and scale, origin offset, frame
 * count, frame rate and the realtime flag.
 */
package com.lanbevik.stringface.draw

import android.graphics.Point

class FrameDrawerSpec(val displayDensity: Float,
                      val frameSize: Point,
                      val frameScale: Float,
                      val orgX: Int,
                      val orgY: Int,
                      val numFrames: Int,
                      val fps: Int,
                      val realtime: Boolean)
