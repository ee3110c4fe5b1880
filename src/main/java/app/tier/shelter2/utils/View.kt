/*
 * Extension helpers for Android views: Done-key and keyboard handling for EditText, styled
 * Snackbars, two-line styled text, dialog width sizing, single-callback wrappers for ViewPager and
 * spinner listeners, and compound-drawable accessors on TextView. Every Snackbar variant ends in
 * the CharSequence makeSnackbar, which styles the view first, then adds the indefinite-duration
 * behaviour, and runs the caller's setup block last. The show and error variants also call show()
 * on the result.
 */
package app.tier.shelter2.utils

import android.app.Dialog
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.ColorRes
import androidx.appcompat.widget.AppCompatSpinner
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import app.tier.shelter2.R

import com.google.android.material.snackbar.Snackbar
import com.google.android.material.snackbar.SnackbarContentLayout

// region EditText

fun EditText.setOnImeActionDoneListener(action: () -> Unit) {
    // Only the Done action returns true and is consumed; any other action ID returns false, so the
    // editor's default handling still runs.
    setOnEditorActionListener { _, actionId, _ ->

        if (actionId == EditorInfo.IME_ACTION_DONE) {
            action()
            return@setOnEditorActionListener true
        }

        return@setOnEditorActionListener false
    }
}

fun EditText.showKeyboardAndRequestFocus() {
    requestFocus()
    // Showing the keyboard is posted to the view's queue, so it runs on a later UI pass, after the
    // focus request above.
    post { context.showKeyboard(this) }
}

fun EditText.hideKeyboardAndClearFocus() {
    clearFocus()
    context.hideKeyboard(this)
}

// endregion

// region Snackbars

const val DOUBLE_CLICK_TIMEOUT = 400L

fun View.makeSnackbar(message: CharSequence, duration: Int, setup: (Snackbar.() -> Unit)? = null) =
    Snackbar.make(this, message, duration).apply {

        // Styling happens only when the Snackbar view is a SnackbarLayout; if its first child is
        // not a SnackbarContentLayout, the button and text styling is skipped.
        if (view is Snackbar.SnackbarLayout) {

            (view as Snackbar.SnackbarLayout).let { rootView ->
                rootView.setBackgroundColor(this@makeSnackbar.context.color(R.color.tierLightBlue100))
                // Get the action button
                (rootView.getChildAt(0) as? SnackbarContentLayout)?.let { snack ->
                    val actionButton = snack.findViewById<Button>(R.id.snackbar_action)
                    actionButton.setTextColor(actionButton.context.color(R.color.white))
                    actionButton.setTypeface(actionButton.typeface, Typeface.BOLD)
                    // Set the action button margins
                    val snackActionParams = (actionButton.layoutParams as LinearLayout.LayoutParams).apply {
                        // These margins are raw pixel values, not dp, so their visual size changes
                        // with screen density.
                        setMargins(32, 24, 32, 24)
                    }
                    actionButton.layoutParams = snackActionParams

                    val text = snack.findViewById<TextView>(R.id.snackbar_text)
                    val textParams = (text.layoutParams as LinearLayout.LayoutParams).apply {
                        setMargins(0, 24, 0, 24)
                    }
                    text.layoutParams = textParams

                }
            }
        }

        // once shown, dismiss the alert if the network is available
        if (this.duration == Snackbar.LENGTH_INDEFINITE) {
            // Only indefinite Snackbars get this callback and the OK action; timed ones close by
            // themselves.
            addCallback(object : Snackbar.Callback() {
                override fun onShown(sb: Snackbar?) {
                    super.onShown(sb)

                    // defensive unwrap
                    val ctx = sb?.context ?: return

                    // Connectivity is checked once, when the Snackbar appears: if the network is
                    // already available it is dismissed at once, and a later reconnect does not
                    // dismiss it.
                    if (sb != null && ctx.isNetworkConnectionAvailable()) {
                        sb.dismiss()
                    }
                }
            })

            // dismiss snack and do nothing
            setAction("OK") {
                /* no op */
            }
        }

        // The caller's setup runs last, so it can override the background, the action and the
        // styling applied above.
        setup?.invoke(this)
    }

fun View.makeSnackbar(message: Int, duration: Int, setup: (Snackbar.() -> Unit)? = null) =
    this.makeSnackbar(this.context.getString(message), duration, setup)

fun View.showSnackbar(message: Int, duration: Int, setup: (Snackbar.() -> Unit)? = null) =
    this.makeSnackbar(message, duration, setup).show()

fun View.showSnackbar(message: CharSequence, duration: Int, setup: (Snackbar.() -> Unit)? = null) =
    this.makeSnackbar(message, duration, setup).show()

fun View.showErrorSnackbar(message: Int, duration: Int, setup: (Snackbar.() -> Unit)? = null) =
    this.makeSnackbar(message, duration) {
        // This background is set inside the setup block, so it replaces the light-blue one from
        // makeSnackbar; the caller's own setup then runs after it.
        this.view.setBackgroundColor(ContextCompat.getColor(context, R.color.tierMagenta100))
        setup?.invoke(this)
    }.show()

fun View.showErrorSnackbar(message: CharSequence, duration: Int, setup: (Snackbar.() -> Unit)? = null) =
    this.makeSnackbar(message, duration) {
        this.view.setBackgroundColor(ContextCompat.getColor(context, R.color.tierMagenta100))
        setup?.invoke(this)
    }.show()

// endregion

fun TextView.twoLinedText(top: String, bottom: String, @ColorRes secondLineColor: Int = R.color.tierDarkBlue100) {
    // The spans start at top.length, which is the newline. For top "Ab" and bottom "cd", the text
    // is "Ab\ncd" (length 5), so the color and size cover indices 2 to 5.
    val textToDisplay = "$top\n$bottom"

    val spannable: Spannable = SpannableStringBuilder(textToDisplay)
    val color = ForegroundColorSpan(context.color(secondLineColor))
    spannable.setSpan(color, top.length, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

    // With dip set to true, 17 is read as 17 density-independent pixels.
    val dimension = AbsoluteSizeSpan(17, true)
    spannable.setSpan(dimension, top.length, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

    this.text = spannable
}

private const val SCREEN_SIZE_MULTIPLIER = 0.99f
/**
 * The width is a fraction of the owner activity's display width; for example, 1080 px * 0.99 =
 * 1069.2, truncated to 1069. With no owner activity the metrics stay zero and the width becomes 0.
 */
fun Dialog.fitWidthToActivity(percentage: Float = SCREEN_SIZE_MULTIPLIER) {
    val displayMetrics = DisplayMetrics()

    ownerActivity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)

    val layoutParams = WindowManager.LayoutParams()
    // The current window attributes are copied first, so only the width changes when they are
    // written back.
    layoutParams.copyFrom(window?.attributes)

    layoutParams.width = (displayMetrics.widthPixels * percentage).toInt()

    window?.attributes = layoutParams
}

fun ViewPager.onPageSelected(action: (position: Int) -> Unit) {

    val listener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {
            // no op
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            // no op
        }

        override fun onPageSelected(position: Int) {
            action(position)
        }
    }

    // This adds a listener rather than replacing one, so each call registers another callback.
    addOnPageChangeListener(listener)
}

// region Spinner
fun AppCompatSpinner.onItemSelected(action: (selected: Any) -> Unit) {
    val listener = object : AdapterView.OnItemSelectedListener {
        override fun onNothingSelected(parent: AdapterView<*>?) {
            // no op
        }

        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // The callback receives the spinner's selectedItem, not the position;
            // onNothingSelected is ignored.
            action(selectedItem)
        }
    }

    // This assignment replaces any listener set before.
    this.onItemSelectedListener = listener
}
// endregion

// region TextView

// compound drawables
var TextView.startDrawable: Drawable?
get() = compoundDrawables[0]
set(value) {
    // passing null here will remove an icon if one had been placed
    this.setCompoundDrawablesWithIntrinsicBounds(
        /* left = */ value,
        /* top = */ compoundDrawables[1],
        /* right = */ compoundDrawables[2],
        /* bottom = */ compoundDrawables[3]
    )
}

/**
 * compoundDrawables is ordered left, top, right, bottom, so index 2 is the right slot. The setter
 * keeps the other three slots and resets all four to their intrinsic bounds.
 */
var TextView.endDrawable: Drawable?
    get() = compoundDrawables[2]
    set(value) {
        // passing null here will remove an icon if one had been placed
        this.setCompoundDrawablesWithIntrinsicBounds(
            /* left = */ compoundDrawables[0],
            /* top = */ compoundDrawables[1],
            /* right = */ value,
            /* bottom = */ compoundDrawables[3]
        )
    }


/**
 * Removes the drawables in all four slots at once.
 */
fun TextView.clearDrawables() {
    setCompoundDrawablesWithIntrinsicBounds(null, null, null,null)
}
// endregion
