/*
 * Gives fixed file locations inside the app's external files directories for pictures, movies and
 * music. Every call for the same kind returns the same path, so a new write replaces the previous
 * file.
 */
package com.lanbevik.stringface

import android.content.Context
import android.os.Environment
import java.io.File

class TmpFile {
    companion object {
        fun getExifFile(context: Context): File {
            return File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "stringface_exif.png")
        }

        fun getShareImageFile(context: Context): File {
            return File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "stringface_share.png")
        }

        fun getShareVideoOnlyFile(context: Context): File {
            return File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "stringface_share_video_only.mp4")
        }

        fun getShareVideoFile(context: Context): File {
            return File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "stringface_share.mp4")
        }

        fun getMusicFile(context: Context): File {
            // Unlike the other names, this one has no extension.
            return File(context.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "stringface_music")
        }
    }
}
