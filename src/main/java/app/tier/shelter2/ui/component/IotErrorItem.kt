/*
 * Displays an IoT error code with an optional description and a tint colour, each filled through
 * its own setter, which it can call in any order.
 */
package app.tier.shelter2.ui.component

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.tier.shelter2.R

class IotErrorItem @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private val errorCode: TextView
    private val errorDescription: TextView

    init {
        inflate(context, R.layout.item_iot_error, this).apply {
            errorCode = findViewById(R.id.errorCodeTextView)
            errorDescription = findViewById(R.id.errorDescriptionTextView)
        }
    }

    fun setErrorCode(code: String) {
        errorCode.text = code
    }

    fun setErrorColor(@ColorRes colorRes: Int) {
        // The colour resource is resolved once and used both for the code text and as a color
        // filter on the info icon, so the two match after every call.
        val color = ContextCompat.getColor(errorCode.context, colorRes)
        errorCode.setTextColor(color)
        findViewById<ImageView>(R.id.infoIcon).setColorFilter(color)
    }

    fun setDescription(description: String) {
        errorDescription.text = description
        // A blank description, for example "  ", hides the view with GONE so that it takes no
        // layout space; any other text shows it again.
        errorDescription.visibility = if (description.isBlank()) GONE else VISIBLE
    }
}
