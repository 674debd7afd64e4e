/*
 * Stand-in for the Android audio converter library (an FFmpeg wrapper for Android), which can't
 * be had here. It hands the work on to JAVE's FFmpeg: convert() writes the converted file beside
 * the input, with the format's extension (AAC as ADTS), and reports it to the callback.
 */
package cafe.adriel.androidaudioconverter

import android.content.Context
import cafe.adriel.androidaudioconverter.callback.IConvertCallback
import cafe.adriel.androidaudioconverter.callback.ILoadCallback
import cafe.adriel.androidaudioconverter.model.AudioFormat
import java.io.File
import ws.schild.jave.Encoder
import ws.schild.jave.MultimediaObject
import ws.schild.jave.encode.AudioAttributes
import ws.schild.jave.encode.EncodingAttributes

class AndroidAudioConverter private constructor(private val context: Context) {
    private var file: File? = null
    private var format: AudioFormat? = null
    private var callback: IConvertCallback? = null

    fun setFile(file: File): AndroidAudioConverter {
        this.file = file
        return this
    }

    fun setFormat(format: AudioFormat): AndroidAudioConverter {
        this.format = format
        return this
    }

    fun setCallback(callback: IConvertCallback): AndroidAudioConverter {
        this.callback = callback
        return this
    }

    fun convert() {
        val callback = callback ?: return
        try {
            val input = file ?: throw IllegalStateException("No file to convert")
            val format = format ?: throw IllegalStateException("No format to convert to")
            val output = File(input.parentFile, input.nameWithoutExtension + "." + format.format)
            output.delete()
            val attributes = EncodingAttributes()
            attributes.setOutputFormat("adts")
            attributes.setAudioAttributes(AudioAttributes().apply { setCodec("aac") })
            Encoder().encode(MultimediaObject(input), output, attributes)
            callback.onSuccess(output)
        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    companion object {
        fun load(context: Context, callback: ILoadCallback) {
            callback.onSuccess()
        }

        fun with(context: Context): AndroidAudioConverter = AndroidAudioConverter(context)
    }
}
