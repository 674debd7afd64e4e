/*
 * Part of the stand-in for the Android audio converter library: the result of loading it.
 */
package cafe.adriel.androidaudioconverter.callback

interface ILoadCallback {
    fun onSuccess()

    fun onFailure(error: Exception)
}
