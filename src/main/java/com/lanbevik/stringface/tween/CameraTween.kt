/*
 * Groups three serial tweens for zoom scale and origin X and Y so that they start, step and stop
 * together. Completion is judged by the scale tween alone.
 */
package com.lanbevik.stringface.tween

data class CameraTween (val scale: SerialTween, val orgX: SerialTween, val orgY: SerialTween) {
    fun start() {
        scale.start()
        orgX.start()
        orgY.start()
    }

    fun step() {
        scale.step()
        orgX.step()
        orgY.step()
    }

    fun stop() {
        scale.stop()
        orgX.stop()
        orgY.stop()
    }

    fun stopped(): Boolean {
        return scale.stopped()
    }
}
