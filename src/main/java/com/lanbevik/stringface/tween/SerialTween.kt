/*
 * Plays a list of tweens one after another, using currentTweenIdx as a shared cursor that moves to
 * the next segment only after the current one has stopped.
 */
package com.lanbevik.stringface.tween

class SerialTween(private val tweens: List<Tween>) {
    private var currentTweenIdx = 0

    fun start() {
        for (tween in tweens) {
            tween.start()
        }
        currentTweenIdx = 0
    }

    fun step(): Float {
        var tween = tweens[currentTweenIdx]
        // The last segment is never left, so once it stops every further step keeps returning its
        // end value.
        if (tween.stopped() && currentTweenIdx < tweens.size - 1) {
            tween = tweens[++currentTweenIdx]
        }
        return tween.step()
    }

    fun get(): Float {
        return tweens[currentTweenIdx].get()
    }

    fun stop() {
        for (tween in tweens) {
            tween.stop()
        }
        currentTweenIdx = tweens.size - 1
    }

    fun stopped(): Boolean {
        return currentTweenIdx == tweens.size - 1 && tweens[currentTweenIdx].stopped()
    }
}
