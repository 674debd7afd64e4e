/*
 * Shows a grid of frame thumbnails and sends the tapped index back to the calling activity as the
 * frameIdx extra with RESULT_OK. Indices 0 and 1 are generated circle and square outlines. Every
 * later index maps to a mask drawable that OpenCV loads and Frame turns into points. The
 * companion's getPoints and getBitmap lead from a frame index and pixel size to point coordinates,
 * then to a rendered bitmap, and the grid uses them for its previews.
 */
package com.lanbevik.stringface

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.PointF
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import com.lanbevik.stringface.img.Frame
import com.lanbevik.stringface.util.ImageUtil
import org.opencv.android.Utils

class PointsActivity : FullscreenActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_points)

        initAdmobBanner()
        initGridView()
    }

    private fun initGridView() {
        val gridView = findViewById<GridView>(R.id.gridView)
        val context = this
        gridView.adapter = object : BaseAdapter() {

            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                // Reuses the recycled ImageView when one is given, but the bitmap is rebuilt on
                // every call.
                val view: ImageView = convertView as? ImageView ?: ImageView(context)

                // Thumbnail side in pixels is 96 times the display density. For example, density
                // 2.0 gives a 192 by 192 square drawn with 50 points of radius 1.
                val frameSize = (FRAME_WIDTH * ImageUtil.getDisplayDensity(context)).toInt()
                val size = Point(frameSize, frameSize)
                view.setImageBitmap(getBitmap(context, 1f, position, size, FRAME_POINTS))
                return view
            }

            override fun getCount(): Int {
                // Two generated frames plus one cell per mask drawable, 31 in all. This must match
                // the index ranges in getPoints.
                return NUM_SPECIAL_FRAMES + OTHER_FRAMES.size
            }

            // Items and ids go unused, because clicks rely only on position.
            override fun getItem(position: Int): Void? {
                return null
            }

            override fun getItemId(position: Int): Long {
                return 0
            }

        }
        gridView.setOnItemClickListener { _: AdapterView<*>, _: View?, position: Int, _: Long ->
            val intent = Intent()
            // The grid position is the frame index itself, so it can be passed straight back to
            // getPoints.
            intent.putExtra("frameIdx", position)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    companion object {
        private const val FRAME_PADDING_RATIO = 0.02f
        private const val FRAME_WIDTH = 96
        private const val FRAME_POINTS = 50
        private const val NUM_SPECIAL_FRAMES = 2
        private val OTHER_FRAMES = listOf(
                R.drawable.mask_dabbing,
                R.drawable.mask_graduate,
                R.drawable.mask_heart,
                R.drawable.mask_like,
                R.drawable.mask_champion,
                R.drawable.mask_ballet,
                R.drawable.mask_basketball,
                R.drawable.mask_breakdance,
                R.drawable.mask_baseball,
                R.drawable.mask_golf,
                R.drawable.mask_kungfu,
                R.drawable.mask_pingpong,
                R.drawable.mask_soccer,
                R.drawable.mask_surf,
                R.drawable.mask_tennis,
                R.drawable.mask_tennis2,
                R.drawable.mask_airplane,
                R.drawable.mask_angel,
                R.drawable.mask_baby,
                R.drawable.mask_body,
                R.drawable.mask_mouse,
                R.drawable.mask_buffalo,
                R.drawable.mask_cat,
                R.drawable.mask_horse,
                R.drawable.mask_butterfly,
                R.drawable.mask_koala,
                R.drawable.mask_kangaroo,
                R.drawable.mask_lion,
                R.drawable.mask_rabbit
        )

        /**
         * An index below NUM_SPECIAL_FRAMES selects a generated shape. Any other index has 2
         * subtracted and is used to index OTHER_FRAMES, so index 4 loads mask_heart, and an index
         * past the end of the list throws IndexOutOfBoundsException. The result is whatever
         * Frame.withPadding returns from its block, called with the 0.02 padding ratio.
         */
        fun getPoints(context: Context, frameIdx: Int, frameSize: Point, numPoints: Int): List<PointF> {
            return when {
                frameIdx < NUM_SPECIAL_FRAMES -> {
                    // Out-arrays that the circle or square generator fills. Their length sets how
                    // many points come back.
                    val xPoints = FloatArray(numPoints)
                    val yPoints = FloatArray(numPoints)

                    Frame.withPadding(frameSize, FRAME_PADDING_RATIO) { width, height ->
                        when (frameIdx) {
                            0 -> Frame.getCircleFrame(width, height, xPoints, yPoints)
                            else -> Frame.getSquareFrame(width, height, xPoints, yPoints)
                        }

                        // Pairs the two arrays by position into numPoints PointF values.
                        return@withPadding xPoints.mapIndexed { i, x ->
                            PointF(x, yPoints[i])
                        }
                    }
                }
                else -> {
                    // Loaded from the drawable as an OpenCV Mat on every call. numPoints is handed
                    // on to getMaskFrame.
                    val mat = Utils.loadResource(context, OTHER_FRAMES[frameIdx - NUM_SPECIAL_FRAMES])
                    Frame.withPadding(frameSize, FRAME_PADDING_RATIO) { width, height ->
                        return@withPadding Frame.getMaskFrame(mat, width, height, numPoints)
                    }
                }
            }
        }

        /**
         * Computes the points for the frame, then has Frame draw them as dots of pointRadius on a
         * bitmap of frameSize.
         */
        fun getBitmap(context: Context, pointRadius: Float, frameIdx: Int, frameSize: Point, numPoints: Int): Bitmap {
            val points = getPoints(context, frameIdx, frameSize, numPoints)
            return Frame.getBitmap(context, pointRadius, frameSize, points)
        }
    }
}
