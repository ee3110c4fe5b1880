/*
 * Shows a spare part as a checkbox and reports each tap with the box's new checked state.
 */
package app.tier.shelter2.ui.component

import android.content.Context
import android.util.AttributeSet
import android.widget.CheckBox
import androidx.constraintlayout.widget.ConstraintLayout
import app.tier.shelter2.R

class SparePartCheckBoxItem @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    var onSelectionChange: ((isSelected: Boolean) -> Unit)? = null

    private val checkBox: CheckBox

    init {
        inflate(context, R.layout.item_repair_spare_part_checkbox, this).apply {
            checkBox = findViewById(R.id.sparePartCheckBox)
        }
    }

    fun setSparePartName(name: String) {
        checkBox.text = name
        // The listener is attached only here, so taps before a name is set report nothing.
        // isChecked is read after the tap has already toggled it.
        checkBox.setOnClickListener { onSelectionChange?.invoke(checkBox.isChecked) }
    }
}
