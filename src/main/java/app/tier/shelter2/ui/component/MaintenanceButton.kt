/*
 * A button that shows one maintenance step, driven by two properties: processStatus picks the
 * colours and label, and isActive picks the filled or the outlined style. Each setter returns
 * early on an unchanged value and otherwise redraws through setActiveAppearance or
 * setInactiveAppearance, which read the current value of the other property. With a null status
 * the active style changes nothing, and the inactive style applies only the outline and the gray
 * text.
 */
package app.tier.shelter2.ui.component

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import app.tier.shelter2.R
import app.tier.shelter2.model.MaintenanceProcessStatus
import app.tier.shelter2.utils.selectableItemBackgroundDrawable

class MaintenanceButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatButton(context, attrs, defStyleAttr) {

    var processStatus: MaintenanceProcessStatus? = null
        set(value) {
            if (field != value) {
                field = value
                // A null status leaves in place whatever foreground was set before.
                value?.let { setForegroundDrawable(it) }
                // The redraw also runs while the button is inactive, so the label follows the new
                // status: for example, REPLACE while inactive shows the
                // scheduled_maintenance_button_replace text on the outline background.
                if (isActive) setActiveAppearance()
                else setInactiveAppearance()
            }
        }

    /**
     * Setting it also redraws the appearance, not just stores the flag.
     */
    var isActive = false
        set(active) {
            if (field != active) {
                field = active
                if (active) setActiveAppearance()
                else setInactiveAppearance()
            }
        }

    private fun setForegroundDrawable(processStatus: MaintenanceProcessStatus) {
        // The foreground property of a plain View exists only from API 23, so older devices get no
        // touch feedback drawable here; NO_ISSUE gets none on any version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            foreground = if (processStatus == MaintenanceProcessStatus.NO_ISSUE) null
            else context.selectableItemBackgroundDrawable()
        }
    }

    private fun setActiveAppearance() {
        // Example: when REPLACE becomes active, the button switches to the yellow background,
        // tierDarkBlue100 text and the replaced label; ADJUSTED uses the same style with the
        // repaired label.
        when (processStatus) {
            MaintenanceProcessStatus.NO_ISSUE -> {
                setBackgroundResource(R.drawable.background_shelter_button)
                setTextColor(ContextCompat.getColor(context, R.color.shelter_button))
                text = context.getString(R.string.scheduled_maintenance_button_no_issue)
            }

            MaintenanceProcessStatus.REPLACE -> {
                setBackgroundResource(R.drawable.background_shelter_button_yellow)
                setTextColor(ContextCompat.getColor(context, R.color.tierDarkBlue100))
                text = context.getString(R.string.scheduled_maintenance_button_replaced)
            }

            MaintenanceProcessStatus.FAIL -> {
                setBackgroundResource(R.drawable.background_shelter_button_red)
                setTextColor(ContextCompat.getColor(context, R.color.white))
                text = context.getString(R.string.scheduled_maintenance_button_failed)
            }

            MaintenanceProcessStatus.ADJUSTED -> {
                setBackgroundResource(R.drawable.background_shelter_button_yellow)
                setTextColor(ContextCompat.getColor(context, R.color.tierDarkBlue100))
                text = context.getString(R.string.scheduled_maintenance_button_repaired)
            }

            else -> {}
        }
    }

    private fun setInactiveAppearance() {
        // Background and text colour are set for every status, null included, before the
        // status-specific label.
        setBackgroundResource(R.drawable.background_shelter_button_outline)
        setTextColor(ContextCompat.getColor(context, R.color.tierGray))

        when (processStatus) {
            MaintenanceProcessStatus.NO_ISSUE -> {
                text = context.getString(R.string.scheduled_maintenance_button_no_issue)
            }

            MaintenanceProcessStatus.REPLACE -> {
                text = context.getString(R.string.scheduled_maintenance_button_replace)
            }

            MaintenanceProcessStatus.FAIL -> {
                text = context.getString(R.string.scheduled_maintenance_button_fail)
            }

            MaintenanceProcessStatus.ADJUSTED -> {
                text = context.getString(R.string.scheduled_maintenance_button_repair)
            }

            else -> {}
        }
    }
}
