/*
 * Shows one battery damage option as a label with a radio button, and reports taps on the whole
 * row to the owner. setupItem binds the damage and must run before the row can be tapped, because
 * the click listener reads the lateinit batteryDamage.
 */
package app.tier.shelter2.ui.component

import android.content.Context
import android.util.AttributeSet
import android.widget.RadioButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.tier.shelter2.R
import app.tier.shelter2.model.BatteryDamage

class BatteryDamageItem @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    var onClickAction: ((BatteryDamage) -> Unit)? = null

    lateinit var batteryDamage: BatteryDamage

    private val batteryDamageTextView: TextView
    private val radioButton: RadioButton


    init {
        inflate(context, R.layout.item_battery_damage, this).apply {
            batteryDamageTextView = findViewById(R.id.batteryDamageTextView)
            radioButton = findViewById(R.id.radioButton)

            // With this view as the root, inflate attaches the layout into this view and returns
            // it, so the listener covers the entire item and not just the radio button.
            setOnClickListener {
                onClickAction?.invoke(batteryDamage)
            }
        }
    }

    var isItemSelected: Boolean = false
        set(value) {
            // Setting the same value again does nothing, so the radio button is touched only when
            // the selection really changes.
            if (value != field) {
                field = value
                radioButton.isChecked = value
            }
        }

    fun setupItem(damage: BatteryDamage) {
        this.batteryDamage = damage
        batteryDamageTextView.text = damage.name
    }
}
