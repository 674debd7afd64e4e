/*
 * Part of the stand-in for the Android audio converter library: the target formats, each with
 * its file extension.
 */
package cafe.adriel.androidaudioconverter.model

enum class AudioFormat(val format: String) {
    AAC("aac")
}
