/*
 * Shows one row per maintenance process with a numbered title, a requirements line and two toggle
 * buttons for no issue and adjusted. Rows draw from the list passed to setDataSource. Each click
 * reports, through onItemChangedAction, a copied process with the clicked button's status, or null
 * when that button was turned off. A button's look after a click stays local until the owner
 * passes an updated list and the row rebinds from the stored status.
 */
package app.tier.shelter2.ui.vehicledetails.maintenance

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import app.tier.shelter2.R
import app.tier.shelter2.model.MaintenanceProcess
import app.tier.shelter2.model.MaintenanceProcessStatus
import app.tier.shelter2.ui.component.MaintenanceButton

class ManualCheck3Adapter : RecyclerView.Adapter<ManualCheck3Adapter.ManualCheck3ViewHolder>() {

    var onItemChangedAction: ((MaintenanceProcess) -> Unit)? = null

    private var list: List<MaintenanceProcess> = emptyList()

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ManualCheck3ViewHolder =
        ManualCheck3ViewHolder(inflateView(parent))

    private fun inflateView(parent: ViewGroup): View =
        LayoutInflater.from(parent.context)
            .inflate(
                R.layout.item_maintenance_manual_check3,
                parent,
                false
            )

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(
        holder: ManualCheck3ViewHolder,
        position: Int
    ) {
        // The position is passed so the title can number rows from 1.
        holder.bind(position, list[position])
    }

    /**
     * Replaces the list and redraws every row.
     */
    fun setDataSource(newList: List<MaintenanceProcess>) {
        list = newList
        notifyDataSetChanged()
    }

    inner class ManualCheck3ViewHolder(
        view: View
    ) : RecyclerView.ViewHolder(view) {
        private val titleTextView: TextView = view.findViewById(R.id.titleTextView)
        private val requirementsTextView: TextView = view.findViewById(R.id.requirementsTextView)

        private val noIssueButton: MaintenanceButton = view.findViewById(R.id.noIssueButton)
        private val adjustButton: MaintenanceButton = view.findViewById(R.id.adjustButton)

        fun bind(index: Int, process: MaintenanceProcess) {
            titleTextView.text = titleTextView.context.getString(
                R.string.scheduled_maintenance_check_title,
                index + 1,
                process.name
            )

            requirementsTextView.text =
                HtmlCompat.fromHtml(
                    "<b>${
                        requirementsTextView.context.getString(
                            R.string.scheduled_maintenance_check_requirements_label
                        )
                    }</b> ${process.requirement}",
                    HtmlCompat.FROM_HTML_MODE_LEGACY
                )

            // Clicking one button does not switch the other off here; the reported copy carries
            // only the clicked button's status.
            for (button in listOf(noIssueButton, adjustButton)) {
                button.setOnClickListener {
                    button.isActive = !button.isActive
                    onItemChangedAction?.invoke(
                        process.copy(
                            status = if (button.isActive) button.processStatus else null
                        )
                    )
                }
            }

            // Sets the active state from the stored status and assigns the processStatus that the
            // click listeners read.
            updateButtonAppearance(process)
        }

        private fun updateButtonAppearance(process: MaintenanceProcess) {
            // Only the button matching NO_ISSUE or ADJUSTED is active; any other status, or null,
            // leaves both inactive.
            noIssueButton.isActive = (process.status == MaintenanceProcessStatus.NO_ISSUE)
            noIssueButton.processStatus = MaintenanceProcessStatus.NO_ISSUE

            adjustButton.isActive = (process.status == MaintenanceProcessStatus.ADJUSTED)
            adjustButton.processStatus = MaintenanceProcessStatus.ADJUSTED
        }
    }
}
