/*
 * Linearly interpolates from v1 to v2; step returns the value and then advances, so it yields
 * numSteps + 1 values that end at v2.
 */
package com.lanbevik.stringface.tween

class Tween (private val v1: Float, private val v2: Float, private val numSteps: Int) {
    private var currentStep = 0

    fun start() {
        currentStep = 0
    }

    fun step(): Float {
        val value = get()
        currentStep++
        return value
    }

    fun get(): Float {
        return if (stopped()) {
            v2
        } else v1 + (v2 - v1) * (currentStep.toFloat() / numSteps)
    }

    fun stop() {
        // One past numSteps makes stopped() true and pins get() to v2.
        currentStep = numSteps + 1
    }

    fun stopped(): Boolean {
        return currentStep > numSteps
    }
}
