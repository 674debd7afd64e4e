/*
 * Advances, once per frame, an animation that reveals lines while a scripted camera moves. While
 * the camera moves, each frame fills a fraction of one line. After the camera stops, lines are
 * batched so the rest finish before the final FADE_RATIO share of frames. Call start before step;
 * stopped reports completion by frame count.
 */
package com.lanbevik.stringface.tween

import android.graphics.Point
import android.graphics.PointF
import com.lanbevik.stringface.draw.FrameDrawerSpec
import kotlin.math.ceil

class WeaveTween(private val spec: FrameDrawerSpec, points: List<PointF>, lines: IntArray) {
    private val numLines: Int = lines.size - 1
    private var realtimeStartTimestamp: Long = 0
    private val cameraTween: CameraTween

    var numRenderedFrames = 0
        private set
    var numRenderedLines = 0
        private set
    var partialLineRatio = 0f
        private set
    var numBatchLines = 1
        private set

    init {
        cameraTween = buildCameraTween(spec.frameSize, spec.frameScale, points, lines)
    }

    fun start() {
        cameraTween.start()
        numBatchLines = 1
        numRenderedLines = 0
        partialLineRatio = 0f
        numRenderedFrames = 0

        if (spec.realtime) {
            realtimeStartTimestamp = System.currentTimeMillis()
        }
    }

    fun step() {
        if (stopped()) {
            return
        }

        numBatchLines = getLinesPerFrame()

        if (numRenderedLines < numLines) {
            // Filling at 0.03 per frame completes one line about every 34 frames.
            var ratioPerFrame = 0.03f
            if (cameraTween.stopped()) {
                // Once the camera has stopped, filling scales with the batch; a batch of 3 fills
                // at 0.09 per frame and completes 3 lines after 12 frames.
                ratioPerFrame *= numBatchLines
            }
            partialLineRatio += ratioPerFrame

            if (partialLineRatio >= 1) {
                numRenderedLines += numBatchLines
                // This clamps a batch that overshoots the last line to numLines.
                if (numRenderedLines > numLines) {
                    numRenderedLines = numLines
                }
                partialLineRatio = 0f
            }
        }

        cameraTween.step()
        numRenderedFrames++
    }

    fun stop() {
        cameraTween.stop()
        numRenderedLines = numLines
        partialLineRatio = 1f
        numRenderedFrames = spec.numFrames
    }

    fun getCameraTween(): CameraTween {
        return cameraTween
    }

    fun stopped(): Boolean {
        // Completion depends on the frame count alone, not on numRenderedLines.
        return numRenderedFrames == spec.numFrames
    }

    private fun getLinesPerFrame(): Int {
        if (!cameraTween.stopped()) {
            return 1
        }

        val remainingLines = numLines - numRenderedLines
        // A batch of 100 is used when no lines or no frame budget remain.
        if (remainingLines <= 0) {
            return 100
        }

        val remainingFrames = if (spec.realtime) getRemainingFramesForRealtime() else getRemainingFramesForSavingVideo()
        if (remainingFrames <= 0) {
            return 100
        }

        // Ceiling division spreads the remaining lines over the remaining frames, and even results
        // are raised to odd. For example, 50 lines over 12 frames give 5, and 48 over 12 give 4,
        // raised to 5.
        val linesPerFrame = ceil(remainingLines.toDouble() / remainingFrames).toInt()
        return if (linesPerFrame % 2 == 0) linesPerFrame + 1 else linesPerFrame
    }

    private fun getRemainingFramesForSavingVideo(): Int {
        // This gives the frames left minus the final fade share; 1000 frames left give 950.
        return ((spec.numFrames - numRenderedFrames) * (1 - FADE_RATIO)).toInt()
    }

    private fun getRemainingFramesForRealtime(): Int {
        // Total video length in milliseconds; the remaining time subtracts the fade share and the
        // elapsed wall time, then converts back to frames at spec.fps.
        val videoDuration: Double = (spec.numFrames * 1000 / spec.fps).toDouble()
        val remainingDuration: Double = videoDuration * (1 - FADE_RATIO) - (System.currentTimeMillis() - realtimeStartTimestamp).toDouble()
        if (remainingDuration <= 0) {
            return 0
        }
        return (remainingDuration * spec.fps / 1000).toInt()
    }

    companion object {
        private const val FADE_RATIO = 0.05
        private fun buildCameraTween(frameSize: Point, frameScale: Float, points: List<PointF>, lines: IntArray): CameraTween {
            val halfWidth = frameSize.x / 2f
            val halfHeight = frameSize.y / 2f
            // The camera script holds the full view for 300 steps, zooms 20x onto the first point
            // over 100 steps, and pans at 5x through the points named by the first four entries of
            // lines. It then zooms back out and holds. Lines must have at least four entries.
            val builder = CameraTweenBuilder(frameSize, frameScale, 1f, halfWidth, halfHeight)
            builder.nextFocus(300, 1f, halfWidth, halfHeight)
            builder.nextFocus(100, 20f, points[0].x, points[0].y)

            for (i in 0..3) {
                val p = points[lines[i]]
                builder.nextFocus(200, 5f, p.x, p.y)
            }

            builder.nextFocus(300, 1f, halfWidth, halfHeight)
            builder.nextFocus(200, 1f, halfWidth, halfHeight)

            return builder.build()
        }
    }
}
