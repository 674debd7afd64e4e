/*
 * Collects camera keyframes, each a scale and a focus point, starting from the initial one. It
 * turns them into a CameraTween whose origin tweens keep each focus at the frame centre. Each
 * nextFocus call adds one keyframe and the step count of the segment leading to it.
 */
package com.lanbevik.stringface.tween

import android.graphics.Point

class CameraTweenBuilder(val frameSize: Point, private val frameScale: Float, initialScale: Float, initialFocusX: Float, initialFocusY: Float) {
    private val scales = mutableListOf(initialScale)
    private val focusXs = mutableListOf(initialFocusX)
    private val focusYs = mutableListOf(initialFocusY)
    private val stepCounts = mutableListOf<Int>()

    fun nextFocus(numSteps: Int, scale: Float, focusX: Float, focusY: Float): CameraTweenBuilder {
        stepCounts.add(numSteps)
        scales.add(scale)
        focusXs.add(focusX)
        focusYs.add(focusY)
        return this
    }

    fun build(): CameraTween {
        val orgXs = focusesToOrgs(frameSize.x, focusXs)
        val orgYs = focusesToOrgs(frameSize.y, focusYs)
        return CameraTween(valuesToTween(scales), valuesToTween(orgXs), valuesToTween(orgYs))
    }

    private fun focusesToOrgs(size: Int, focuses: List<Float>): List<Float> {
        val ratio = 1/frameScale
        val center: Float = (size / 2).toFloat()
        // The origin is where the scaled focus lands at the centre, divided by frameScale; size
        // 1000, focus 300, scale 2 and frameScale 1 give 500 - 600 = -100.
        return focuses.mapIndexed { i, focus -> (center - focus * scales[i]) * ratio }
    }

    private fun valuesToTween(values: List<Float>): SerialTween {
        // Segment i runs from keyframe i to keyframe i+1, so the value lists must hold exactly one
        // entry more than stepCounts.
        return SerialTween(stepCounts.mapIndexed { i, numSteps -> Tween(values[i], values[i+1], numSteps) })
    }
}
