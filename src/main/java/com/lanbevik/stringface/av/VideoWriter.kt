/*
 * Renders a FrameDrawer into an H.264 MP4 one frame at a time. Each step paints onto a Canvas over
 * an ARGB bitmap. The pixels are then copied into a jcodec RGB picture, converted to YUV 4:2:0 and
 * encoded, and the packet goes into the muxer's single video track. The pictures, the bitmap, the
 * pixel array and the output buffer are each allocated once and reused for every frame. Any
 * exception is logged, and write then returns null.
 */
package com.lanbevik.stringface.av

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.util.Log
import com.lanbevik.stringface.draw.FrameDrawer
import java.io.File
import java.nio.ByteBuffer
import org.jcodec.codecs.h264.H264Encoder
import org.jcodec.common.Codec
import org.jcodec.common.MuxerTrack
import org.jcodec.common.VideoCodecMeta
import org.jcodec.common.io.NIOUtils
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Packet
import org.jcodec.common.model.Picture
import org.jcodec.common.model.Size
import org.jcodec.containers.mp4.muxer.MP4Muxer
import org.jcodec.scale.RgbToYuv420p

/**
 * Draws every frame of a video drawer and encodes it as H.264 into an MP4 file at the drawer's
 * fps. The progress callback gets the frame count and the frames done after each frame.
 */
class VideoWriter(private val file: File, private val drawer: FrameDrawer) {

    fun write(progress: (frameCnt: Int, currFrame: Int) -> Unit): File? {
        try {
            NIOUtils.writableChannel(file).use { channel ->
                val spec = drawer.spec
                val width = spec.frameSize.x
                val height = spec.frameSize.y
                val muxer = MP4Muxer.createMP4MuxerToChannel(channel)
                val track: MuxerTrack = muxer.addVideoTrack(Codec.H264,
                        VideoCodecMeta.createSimpleVideoCodecMeta(Size(width, height), ColorSpace.YUV420J))
                val encoder = H264Encoder.createH264Encoder()
                val toYuv = RgbToYuv420p()
                val rgb = Picture.create(width, height, ColorSpace.RGB)
                val yuv = Picture.create(width, height, ColorSpace.YUV420J)
                // One buffer, sized by the encoder for a picture of this size, is cleared and
                // refilled for every frame.
                val buffer = ByteBuffer.allocate(encoder.estimateBufferSize(yuv))
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                val pixels = IntArray(width * height)

                // Resets the drawer, so writing always starts from its first frame.
                drawer.start()
                var frame = 0
                // The drawer's stopped state, not spec.numFrames, decides how many frames are
                // written; the callback only reports spec.numFrames as the total.
                while (!drawer.stopped()) {
                    drawer.step(canvas)
                    bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
                    // jcodec keeps 8-bit samples as value - 128
                    val data = rgb.getPlaneData(0)
                    // Pixels go in row order, three interleaved bytes per pixel; a red of 255 is
                    // stored as 127, and a red of 0 as -128.
                    for (i in pixels.indices) {
                        val p = pixels[i]
                        data[3 * i] = (Color.red(p) - 128).toByte()
                        data[3 * i + 1] = (Color.green(p) - 128).toByte()
                        data[3 * i + 2] = (Color.blue(p) - 128).toByte()
                    }
                    toYuv.transform(rgb, yuv)
                    buffer.clear()
                    val encoded = encoder.encodeFrame(yuv, buffer)
                    // Timestamps count frames at a timescale of fps, each one frame long, so at 30
                    // fps frame 45 starts at 1.5 s.
                    track.addFrame(Packet.createPacket(encoded.data, frame.toLong(), spec.fps, 1, frame.toLong(),
                            if (encoded.isKeyFrame) Packet.FrameType.KEY else Packet.FrameType.INTER, null))
                    frame++
                    progress(spec.numFrames, frame)
                }
                muxer.finish()
            }
            return file
        } catch (e: Exception) {
            Log.e(javaClass.name, "write", e)
            return null
        }
    }
}
