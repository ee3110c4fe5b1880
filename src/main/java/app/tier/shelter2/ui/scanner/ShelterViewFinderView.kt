/*
 * Customizes the scanner's view finder: the laser is hidden, the border is drawn as four green
 * corner marks, and the scan area is a square placed by fixed dp margins. getFramingRect gives the
 * area the scanner reads, and drawViewFinderBorder draws the corners 12 dp outside it. setIsHidden
 * switches both at once by making the border colour transparent and shrinking the framing rect to
 * empty, then invalidating the view.
 */
package app.tier.shelter2.ui.scanner

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Path
import android.graphics.Rect
import androidx.core.content.ContextCompat
import app.tier.shelter2.R
import me.dm7.barcodescanner.core.ViewFinderView
import org.jetbrains.anko.dip

class ShelterViewFinderView(context: Context) : ViewFinderView(context) {

    companion object {
        private const val sideMargin = 64
        private const val topMargin = 96
        private const val borderMargin = 12
        private const val strokeWidth = 5
    }

    /**
     * Read by getFramingRect and changed only through setIsHidden.
     */
    private var isVisible = true

    init {
        mLaserPaint.alpha = 0
        mBorderPaint.color = ContextCompat.getColor(context, R.color.tierGreen100)
        mBorderPaint.strokeWidth = context.dip(strokeWidth).toFloat()
    }

    /**
     * The square's width is the view width minus both side margins. At density 2 on a 1080 px wide
     * view, left is 128, top 192 and width 824, giving Rect(128, 192, 952, 1016). When hidden the
     * rect is empty.
     */
    override fun getFramingRect(): Rect {
        return if (isVisible) {
            val left = context.dip(sideMargin)
            val top = context.dip(topMargin)
            val width = width - 2 * left
            val height = width
            Rect(left, top, left + width, top + height)
        } else {
            Rect(0, 0, 0, 0)
        }
    }

    override fun drawViewFinderBorder(canvas: Canvas?) {
        canvas?.let {
            // The border square sits 12 dp further out on the left, top and right than the framing
            // rect. At density 2 and 1080 px it is Rect(104, 168, 976, 1040), so the corner marks
            // frame the scan area with a 24 px gap.
            val left = context.dip(sideMargin - borderMargin)
            val top = context.dip(topMargin - borderMargin)
            val width = width - 2 * context.dip(sideMargin - borderMargin)
            val height = width
            val frame = Rect(left, top, left + width, top + height)

            val path = Path().apply {
                // Top-left corner
                moveTo(frame.left.toFloat(), (frame.top + mBorderLineLength).toFloat())
                lineTo(frame.left.toFloat(), frame.top.toFloat())
                lineTo((frame.left + mBorderLineLength).toFloat(), frame.top.toFloat())
            }
            canvas.drawPath(path, mBorderPaint)

            // Top-right corner
            path.apply {
                moveTo(frame.right.toFloat(), (frame.top + mBorderLineLength).toFloat())
                lineTo(frame.right.toFloat(), frame.top.toFloat())
                lineTo((frame.right - mBorderLineLength).toFloat(), frame.top.toFloat())
            }
            canvas.drawPath(path, mBorderPaint)

            // Bottom-right corner
            path.apply {
                moveTo(frame.right.toFloat(), (frame.bottom - mBorderLineLength).toFloat())
                lineTo(frame.right.toFloat(), frame.bottom.toFloat())
                lineTo((frame.right - mBorderLineLength).toFloat(), frame.bottom.toFloat())
            }
            canvas.drawPath(path, mBorderPaint)

            // Bottom-left corner
            path.apply {
                moveTo(frame.left.toFloat(), (frame.bottom - mBorderLineLength).toFloat())
                lineTo(frame.left.toFloat(), frame.bottom.toFloat())
                lineTo((frame.left + mBorderLineLength).toFloat(), frame.bottom.toFloat())
            }
            canvas.drawPath(path, mBorderPaint)
        }
    }

    fun setIsHidden(isHidden: Boolean) {
        mBorderPaint.color = if (isHidden) {
            Color.TRANSPARENT
        } else {
            ContextCompat.getColor(context, R.color.tierGreen100)
        }
        isVisible = !isHidden
        invalidate()
    }
}
