/*
 * Shows the string-art line sequence as numbered text instructions and lets the user share them.
 * Setup runs inside linesIab.create's callback. Data comes from App, then the view is filled: the
 * full list when hasPurchase reports true, otherwise a nine-line preview and a dialog offering
 * purchase or a video. The full list is built off the UI thread, and the share button sends
 * whatever text is currently shown.
 */
package com.lanbevik.stringface

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.PointF
import android.net.Uri
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.widget.ImageButton
import android.widget.TextView
import com.lanbevik.stringface.util.ShareUtil
import kotlin.concurrent.thread

class LinesActivity : FullscreenActivity() {
    private var points : List<PointF>? = null
    var lines : IntArray? = null
    val linesIab = LinesIab()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lines)

        initAdmobBanner()

        // Data, view and share setup run only when linesIab.create invokes this callback.
        linesIab.create(this) {
            initData()
            initLinesView()
            initShareLines()
        }
    }

    override fun onDestroy() {
        // Released before super.onDestroy so it is torn down while the activity still exists.
        linesIab.destroy()
        super.onDestroy()
    }

    private fun initData() {
        val app = (application as App)
        // App.points and App.lines must be set before this screen opens, or the !! throws.
        points = app.points!!
        lines = app.lines!!
    }

    private fun initLinesView() {
        val linesText = findViewById<TextView>(R.id.linesText)
        linesText.movementMethod = ScrollingMovementMethod()

        linesIab.hasPurchase { has ->
            if (has) {
                showLinesDescription()
            } else {
                linesText.text = instruction(10) + "... (please pay to see the rest)"

                AlertDialog.Builder(this)
                        .setTitle("Pay to view description of lines?")
                        .setItems(arrayOf("Yes, I support this app developer",
                                "View knit instruction video",
                                "No, I'll consider later"),
                                DialogInterface.OnClickListener { dialog, which ->
                                    if (which ==  0) {
                                        linesIab.purchase(this) { f ->
                                            if (f)
                                                showLinesDescription()
                                        }
                                    } else if (which == 1) {
                                        startNewWayToKnitVideo()
                                    }
                                })
                        .create()
                        .show()
            }
        }
    }

    private fun initShareLines() {
        val shareLines = findViewById<ImageButton>(R.id.shareLines)
        shareLines.setOnClickListener { _ ->
            val linesText = findViewById<TextView>(R.id.linesText)
            ShareUtil.shareText(this, "Share lines", linesText.text)
        }
    }

    fun startNewWayToKnitVideo() {
        // Opens the fixed video URL with ACTION_VIEW, so any app that handles it may take it.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=zDjbvPmK_Mc")))
    }

    fun showLinesDescription() {
        val linesText = findViewById<TextView>(R.id.linesText)
        linesText.text = "Loading lines, please wait..."
        // Building the full text can be long, so it runs on a worker thread, and the TextView is
        // updated back on the UI thread.
        thread {
            val text = instruction(lines!!.size)
            runOnUiThread {
                linesText.text = text
            }
        }
    }

    /**
     * lines[0] is the start point, so the header counts lines.size - 1 lines and the loop begins
     * at index 1. maxLines is an exclusive bound on indices.
     */
    fun instruction(maxLines : Int): String {
        val sb = StringBuilder("$INTRO\n\n" +
                "Points around the image frame are in anticlockwise direction. Point 1 is at the bottom.\n\n" +
                "Lines are consecutive, starting from point 1.\n\n")
                .append("Number of points: ").append(points!!.size).append('\n')
                .append("Number of lines: ").append(lines!!.size - 1).append("\n\n")
        for (i in 1 until maxLines) {
            val endPoint = lines!![i] + 1
            if (i == 1) {
                sb.append("Line 1: point 1 -> point $endPoint\n")
            } else {
                sb.append("Line $i: -> point $endPoint\n")
            }
        }
        return sb.toString()
    }

    companion object {
        const val INTRO = "With the description of lines, you can actually weave/knit a physical image. See:\n" +
        "https://youtu.be/zDjbvPmK_Mc"
    }
}
