/*
 * Builds an MP4 from an existing H.264 video file and a raw ADTS AAC file without decoding either.
 * mux demuxes the video and copies its packets unchanged into a new muxer track. It then walks the
 * AAC bytes one frame at a time, giving each frame a timestamp from its index, and stops once the
 * audio reaches the video's length. Both channels are opened in nested use blocks, so they close
 * after finish has run; any exception is logged and turns the result into null.
 */
package com.lanbevik.stringface.av

import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.File
import java.nio.ByteBuffer
import org.jcodec.codecs.aac.ADTSParser
import org.jcodec.common.AudioCodecMeta
import org.jcodec.common.AudioFormat
import org.jcodec.common.Codec
import org.jcodec.common.io.NIOUtils
import org.jcodec.common.model.Packet
import org.jcodec.containers.mp4.demuxer.MP4Demuxer
import org.jcodec.containers.mp4.muxer.MP4Muxer

class AVMuxer {
    companion object {
        /**
         * Samples in one AAC frame; each audio packet's timestamp and duration are counted in
         * these, with the sample rate as the timescale.
         */
        private const val AAC_FRAME_SAMPLES = 1024

        /**
         * Writes outFile with the video's H.264 track and the AAC (ADTS) track, both copied
         * without re-encoding; the audio is cut at the video's length. Null when anything fails.
         */
        fun mux(context: Context, aacUri: Uri, videoFile: File, outFile: File): File? {
            try {
                // A Uri with no path throws here, and mux then returns null.
                val aac = ByteBuffer.wrap(File(aacUri.path!!).readBytes())
                NIOUtils.readableChannel(videoFile).use { videoIn ->
                    NIOUtils.writableChannel(outFile).use { out ->
                        val demuxer = MP4Demuxer.createMP4Demuxer(videoIn)
                        val videoTrack = demuxer.videoTrack
                        val videoMeta = videoTrack.meta
                        val muxer = MP4Muxer.createMP4MuxerToChannel(out)

                        val videoOut = muxer.addVideoTrack(Codec.H264, videoMeta.videoCodecMeta)
                        var packet = videoTrack.nextFrame()
                        while (packet != null) {
                            videoOut.addFrame(packet)
                            packet = videoTrack.nextFrame()
                        }

                        // Reads the first header from a duplicate so aac keeps its position; the
                        // loop reads that frame again as its first packet.
                        val first = ADTSParser.read(aac.duplicate())
                        val audioOut = muxer.addAudioTrack(Codec.AAC, AudioCodecMeta.fromAudioFormat(
                                AudioFormat(first.sampleRate, 16, first.chanConfig, true, false)))
                        var frameNo = 0L
                        // Example: at 44100 Hz and a 1.0 s video, frames 0 to 43 pass (43 × 1024 =
                        // 44032 < 44100), and frame 44 ends the loop.
                        while (aac.remaining() > 0 &&
                                frameNo * AAC_FRAME_SAMPLES < videoMeta.totalDuration * first.sampleRate) {
                            // A header that can't be parsed ends the audio early; the frames added
                            // before it stay in the file.
                            val header = ADTSParser.read(aac.duplicate()) ?: break
                            val frame = NIOUtils.read(aac, header.size)
                            audioOut.addFrame(Packet.createPacket(frame, frameNo * AAC_FRAME_SAMPLES, first.sampleRate,
                                    AAC_FRAME_SAMPLES.toLong(), frameNo, Packet.FrameType.KEY, null))
                            frameNo++
                        }
                        // finish has to run while the output channel is still open, since it
                        // writes the muxer's remaining data to it.
                        muxer.finish()
                    }
                }
                return outFile
            } catch (e: Exception) {
                Log.e(AVMuxer::class.java.name, "mux", e)
                return null
            }
        }
    }
}
