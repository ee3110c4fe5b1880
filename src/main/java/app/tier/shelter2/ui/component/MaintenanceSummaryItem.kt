/*
 * Shows one maintenance process as a title with a measured value and an optional edit icon, and
 * passes the bound process on when the title is tapped. setSummaryItem binds the data and
 * hasEditIcon toggles the icon. The title's tag records which of the two icon states is shown.
 */
package app.tier.shelter2.ui.component

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.tier.shelter2.R
import app.tier.shelter2.model.MaintenanceProcess
import app.tier.shelter2.utils.drawable

class MaintenanceSummaryItem @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Tag values stored on the title view to record whether the edit icon is currently showing.
     */
    companion object {
        const val TAG_TITLE_HAS_EDIT_ICON = "hasEditIcon"
        const val TAG_TITLE_HAS_NO_EDIT_ICON = "hasNoEditIcon"
    }

    private val title: TextView
    private val measure: TextView

    private var summaryItem: MaintenanceProcess? = null
    private var onClickAction: ((MaintenanceProcess) -> Unit)? = null

    init {
        inflate(context, R.layout.item_maintenance_summary, this).apply {
            title = findViewById(R.id.titleTextView)
            measure = findViewById(R.id.measureTextView)
        }
    }

    var hasEditIcon = false
        set(value) {
            if (value != field) {
                if (value) {
                    // The edit icon goes in the right-hand compound drawable slot; the zero ids in
                    // the else branch clear all four slots.
                    title.setCompoundDrawablesWithIntrinsicBounds(
                        null, null, title.context.drawable(R.drawable.ic_edit_24dp), null
                    )
                    title.tag = TAG_TITLE_HAS_EDIT_ICON
                } else {
                    title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                    title.tag = TAG_TITLE_HAS_NO_EDIT_ICON
                }
                field = value
            }
        }

    fun setSummaryItem(maintenanceProcess: MaintenanceProcess) {
        summaryItem = maintenanceProcess
        with(summaryItem) {
            if (this == null) return

            title.text = name
            // Every new item sets the tag from the icon that hasEditIcon currently shows.
            title.tag = if (hasEditIcon) TAG_TITLE_HAS_EDIT_ICON else TAG_TITLE_HAS_NO_EDIT_ICON
            // The action is looked up at tap time, so setOnClickAction may be called before or
            // after binding.
            title.setOnClickListener { onClickAction?.invoke(this) }

            // A null value keeps the measure text and visibility of the previous item; 0.0 hides
            // the view, while 2.5 shows "2.5".
            value?.let {
                measure.text = it.toString()
                measure.visibility = if (it == 0.0) View.GONE else View.VISIBLE
            }
        }
    }

    fun setOnClickAction(action: (MaintenanceProcess) -> Unit) {
        onClickAction = action
    }
}
