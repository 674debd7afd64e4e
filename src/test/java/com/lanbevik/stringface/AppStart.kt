package com.lanbevik.stringface

import android.graphics.Bitmap
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start on its host: App and MainActivity as Android creates them, the display handed
 * to the surface, then the first calculation to its end. The last frame goes to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val host = Host().launch()
        host.awaitCalculation()
        val file = File("target/screen.png").absoluteFile
        file.outputStream().use { host.display.frame().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println(file)
    }
}
