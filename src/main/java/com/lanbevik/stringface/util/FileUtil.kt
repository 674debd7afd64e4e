package com.lanbevik.stringface.util

import android.content.ContentResolver
import android.content.Context
import android.net.Uri

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

class FileUtil {
    companion object {
        fun getResourceUri(context: Context, resId: Int): Uri? {
            val resources = context.resources
            return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                    resources.getResourcePackageName(resId) + "/" +
                    resources.getResourceTypeName(resId) + "/" +
                    resources.getResourceEntryName(resId))
        }

        // file uris are used as they are, any other uri is copied into the given file
        fun saveUriToFile(context: Context, uri: Uri, file: File): File? {
            // A file URI is returned as its own path and the given target file is left untouched.
            if (ContentResolver.SCHEME_FILE == uri.scheme) {
                return File(uri.path)
            } else {
                var ins: InputStream? = null
                try {
                    ins = context.contentResolver.openInputStream(uri)
                    saveInputStreamToFile(ins!!, file)
                    return file
                } catch (e: Exception) {
                    return null
                } finally {
                    try {
                        ins?.close()
                    } catch (e: Exception) {
                    }
                }
            }
        }

        /**
         * Copies in 1024-byte chunks until read returns -1 at end of stream, then closes the
         * input, which the caller's finally block closes again.
         */
        private fun saveInputStreamToFile(ins: InputStream, destFile: File) {
            destFile.delete()
            FileOutputStream(destFile).use { outs ->
                val buffer = ByteArray(1024)
                var read = ins.read(buffer)
                while (read > 0) {
                    outs.write(buffer, 0, read)
                    read = ins.read(buffer)
                }
            }
            ins.close()
        }
    }
}
