/*
 * Part of the stand-in for the Android audio converter library: the result of one conversion.
 */
package cafe.adriel.androidaudioconverter.callback

import java.io.File

interface IConvertCallback {
    fun onSuccess(convertedFile: File)

    fun onFailure(error: Exception)
}
