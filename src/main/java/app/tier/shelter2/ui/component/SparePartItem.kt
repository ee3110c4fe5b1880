/*
 * Displays a spare part name in a text view from the item_repair_spare_part layout, and each call
 * to setSparePartName replaces the text shown.
 */
package app.tier.shelter2.ui.component

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.tier.shelter2.R

class SparePartItem @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private val sparePartTextView: TextView

    init {
        inflate(context, R.layout.item_repair_spare_part, this).apply {
            // The lookup runs against this view, since inflate attached the layout into it.
            sparePartTextView = findViewById(R.id.sparePartTextView)
        }
    }

    fun setSparePartName(name: String) {
        sparePartTextView.text = name
    }
}
