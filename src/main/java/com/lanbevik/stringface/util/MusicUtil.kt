/*
 * Converts a chosen audio URI to AAC by first copying it into a local file with FileUtil and then
 * handing that file to the converter library, reporting the converted file's URI or null through
 * onComplete.
 */
package com.lanbevik.stringface.util

import android.content.Context
import android.net.Uri

import cafe.adriel.androidaudioconverter.AndroidAudioConverter
import cafe.adriel.androidaudioconverter.callback.IConvertCallback
import cafe.adriel.androidaudioconverter.model.AudioFormat

import java.io.File

class MusicUtil {
    companion object {
        fun convertToAac(context: Context, musicUri: Uri, musicFile: File, onComplete: (musicUri: Uri?) -> Unit) {
            val musicInFile = FileUtil.saveUriToFile(context, musicUri, musicFile)
            // A failed copy reports null at once and skips conversion.
            if (musicInFile == null) {
                onComplete(null)
                return
            }

            // Conversion finishes later through this callback, so onComplete is called
            // asynchronously and exactly one of its branches reports.
            AndroidAudioConverter.with(context)
                .setFile(musicInFile)
                .setFormat(AudioFormat.AAC)
                .setCallback(object : IConvertCallback {
                    override fun onSuccess(convertedFile: File) {
                        onComplete(Uri.fromFile(convertedFile))
                    }

                    override fun onFailure(error: Exception) {
                        onComplete(null)
                    }
                })
                .convert()
        }
    }
}
