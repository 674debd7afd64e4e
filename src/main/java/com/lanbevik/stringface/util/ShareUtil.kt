/*
 * Opens the system share chooser for plain text or for a file, choosing how the file is exposed to
 * the receiving app by platform version.
 */
package com.lanbevik.stringface.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.support.v4.content.FileProvider

import java.io.File

class ShareUtil {
    companion object {
        fun shareText(activity: Activity, title: String, text: CharSequence) {
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, text)
            }
            activity.startActivity(Intent.createChooser(shareIntent, title))
        }

        fun shareFile(activity: Activity, title: String, type: String, file: File) {
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                this.type = type
                // Below Android N a raw file URI is shared; from N on, the file goes through
                // FileProvider under this authority.
                val uri = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    Uri.fromFile(file)
                } else {
                    // The read grant lets the receiving app open the content URI.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    FileProvider.getUriForFile(activity, "com.lanbevik.stringface.provider", file)
                }
                putExtra(Intent.EXTRA_STREAM, uri)
            }
            activity.startActivity(Intent.createChooser(shareIntent, title))
        }
    }
}
