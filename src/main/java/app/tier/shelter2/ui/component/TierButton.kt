/*
 * A Button that can switch to a loading look. In that look its text turns transparent, its
 * compound drawables are swapped for transparent placeholders with the same bounds, it is
 * disabled, and a ProgressBar's indeterminate drawable is drawn centred over it. isLoading drives
 * updateLoadingState, which saves the text colours and drawables and later restores them. While
 * loading, setCompoundDrawables is intercepted so new drawables are stored and applied on restore.
 * onSizeChanged sizes the spinner, onDraw keeps redrawing it while loading, and updateState maps
 * the three State values onto isEnabled and isLoading.
 */
package app.tier.shelter2.ui.component

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Animatable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.Button
import android.widget.ProgressBar

import kotlin.math.min
import kotlin.math.roundToInt

class TierButton : Button {
    companion object {
        /**
         * Spinner side as a fraction of the button's smaller dimension.
         */
        private const val PROGRESS_SCALE = 0.8f

        /**
         * Indices follow the left, top, right, bottom order of compoundDrawables.
         */
        private const val DRAWABLE_LEFT = 0
        private const val DRAWABLE_TOP = 1
        private const val DRAWABLE_RIGHT = 2
        private const val DRAWABLE_BOTTOM = 3
        private const val DRAWABLE_COUNT = 4
    }

    sealed class State {
        object Enabled : State()
        object Disabled : State()
        object Loading : State()
    }

    /**
     * Skipping unchanged writes means a second true does not overwrite the saved colours and
     * drawables with the hidden ones.
     */
    var isLoading: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                updateLoadingState()
            }
        }

    /**
     * Taken from a throwaway ProgressBar; only its drawable is kept.
     */
    private val progressDrawable: Drawable
    private val emptyDrawables: Array<Drawable?>
    /**
     * Drawables to restore when loading ends; it also receives any drawables set while loading.
     */
    private val originalDrawables: Array<Drawable?>

    private var originalColor: ColorStateList = textColors

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : this(context, attrs, defStyleAttr, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        val progressBar = ProgressBar(context)
        progressDrawable = progressBar.indeterminateDrawable
        emptyDrawables = arrayOfNulls(DRAWABLE_COUNT)
        originalDrawables = arrayOfNulls(DRAWABLE_COUNT)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (isLoading) {
            drawProgress(canvas)
        }
    }

    private fun updateLoadingState() {
        if (isLoading) {
            // Colours are saved before hiding, so ending loading brings back the state-dependent
            // colour list.
            originalColor = textColors
            setTextColor(Color.TRANSPARENT)

            // Placeholders keep the original bounds, so the text position and button size stay put
            // while the icons are invisible.
            compoundDrawables.forEachIndexed { index, drawable ->
                originalDrawables[index] = drawable
                // Create empty drawable with same bounds
                emptyDrawables[index] = drawable?.let {
                    ColorDrawable(Color.TRANSPARENT).apply {
                        bounds = it.bounds
                    }
                }
            }

            // Calls super because the override below would only store these, since isLoading is
            // already true here.
            super.setCompoundDrawables(
                emptyDrawables[DRAWABLE_LEFT],
                emptyDrawables[DRAWABLE_TOP],
                emptyDrawables[DRAWABLE_RIGHT],
                emptyDrawables[DRAWABLE_BOTTOM]
            )
            // Disabled so the button cannot be pressed again while loading.
            isEnabled = false

            (progressDrawable as? Animatable)?.start()
        } else {
            // Ending loading restores the colours and drawables and always enables the button.
            setTextColor(originalColor)

            super.setCompoundDrawables(
                originalDrawables[DRAWABLE_LEFT],
                originalDrawables[DRAWABLE_TOP],
                originalDrawables[DRAWABLE_RIGHT],
                originalDrawables[DRAWABLE_BOTTOM]
            )
            isEnabled = true

            (progressDrawable as? Animatable)?.stop()
        }
    }

    /**
     * While loading, new drawables are held back and applied when loading ends.
     */
    override fun setCompoundDrawables(left: Drawable?, top: Drawable?, right: Drawable?, bottom: Drawable?) {
        if (!isLoading) {
            super.setCompoundDrawables(left, top, right, bottom)
        } else {
            originalDrawables[DRAWABLE_LEFT] = left
            originalDrawables[DRAWABLE_TOP] = top
            originalDrawables[DRAWABLE_RIGHT] = right
            originalDrawables[DRAWABLE_BOTTOM] = bottom
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Example: a 200x50 button gives size round(50*0.8)=40, vPadding 5 and hPadding 80, so the
        // bounds are (80,5,120,45), a centred 40x40 square.
        val size = ((min(w, h)) * PROGRESS_SCALE).roundToInt()
        val vPadding = (h - size) / 2
        val hPadding = (w - size) / 2
        progressDrawable.setBounds(
            hPadding,
            vPadding,
            w - hPadding,
            h - vPadding
        )
        // The callback lets the drawable ask this view to redraw.
        progressDrawable.callback = this
    }

    private fun drawProgress(canvas: Canvas) {
        progressDrawable.draw(canvas)
        if (isLoading) {
            // Requests another draw while loading so the spinner frames keep advancing.
            postInvalidate()
        }
    }

    fun updateState(state: State) {
        when (state) {
            is State.Enabled -> {
                isEnabled = true
                isLoading = false
            }

            is State.Disabled -> {
                // isLoading is cleared first because ending loading sets isEnabled to true;
                // disabling afterwards makes it stay disabled.
                isLoading = false
                isEnabled = false
            }

            is State.Loading -> {
                // Loading alone also disables the button, through updateLoadingState.
                isLoading = true
            }
        }
    }
}
