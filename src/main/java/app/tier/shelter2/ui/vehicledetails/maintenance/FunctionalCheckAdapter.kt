/*
 * Shows a numbered list of maintenance processes, each row with three buttons for the no issue,
 * replace and fail statuses. setDataSource replaces the whole list and rebinds every row, and
 * onBindViewHolder hands each process and its position to bind. A click does not edit the list
 * here. It toggles that button and reports a copy of the process with the new status through
 * onItemChangedAction, so the owner must push an updated list back for the row to refresh.
 */
package app.tier.shelter2.ui.vehicledetails.maintenance

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.tier.shelter2.R
import app.tier.shelter2.model.MaintenanceProcess
import app.tier.shelter2.model.MaintenanceProcessStatus
import app.tier.shelter2.ui.component.MaintenanceButton

class FunctionalCheckAdapter : RecyclerView.Adapter<FunctionalCheckAdapter.FunctionalCheckViewHolder>() {

    /**
     * Receives the changed copy on every button click. While it is null, clicks still toggle the
     * button but nothing is reported.
     */
    var onItemChangedAction: ((MaintenanceProcess) -> Unit)? = null

    private var dataSource: List<MaintenanceProcess> = emptyList()

    inner class FunctionalCheckViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val titleTextView: TextView = view.findViewById(R.id.titleTextView)
        private val noIssueButton: MaintenanceButton = view.findViewById(R.id.noIssueButton)
        private val replaceButton: MaintenanceButton = view.findViewById(R.id.replaceButton)
        private val failButton: MaintenanceButton = view.findViewById(R.id.failButton)

        fun bind(position: Int, process: MaintenanceProcess) {
            titleTextView.text = titleTextView.context.getString(
                R.string.scheduled_maintenance_check_title,
                position + 1,
                process.name,
            )

            listOf(noIssueButton, replaceButton, failButton).forEach { button ->
                button.setOnClickListener {
                    // Only the clicked button flips. The other two keep their look until the row
                    // is bound again, when updateButtonAppearance sets all three from the process
                    // status.
                    button.isActive = !button.isActive
                    // processStatus is read at click time, after updateButtonAppearance has set
                    // it. A button that ends inactive reports a null status, which clears the
                    // choice.
                    onItemChangedAction?.invoke(
                        process.copy(
                            status = if (button.isActive) button.processStatus else null
                        )
                    )
                }
            }

            updateButtonAppearance(process)
        }

        // At most one button ends active, and none when the status is null or another value such
        // as ADJUSTED. Each button also learns which status it stands for.
        private fun updateButtonAppearance(maintenanceProcess: MaintenanceProcess) {
            noIssueButton.apply {
                isActive = maintenanceProcess.status == MaintenanceProcessStatus.NO_ISSUE
                processStatus = MaintenanceProcessStatus.NO_ISSUE
            }
            replaceButton.apply {
                isActive = maintenanceProcess.status == MaintenanceProcessStatus.REPLACE
                processStatus = MaintenanceProcessStatus.REPLACE
            }
            failButton.apply {
                isActive = maintenanceProcess.status == MaintenanceProcessStatus.FAIL
                processStatus = MaintenanceProcessStatus.FAIL
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FunctionalCheckViewHolder {
        return FunctionalCheckViewHolder(inflateView(parent))
    }

    private fun inflateView(parent: ViewGroup): View {
        val inflater = LayoutInflater.from(parent.context)
        return inflater.inflate(R.layout.item_maintenance_functional_check, parent, false)
    }

    override fun getItemCount(): Int = dataSource.size

    override fun onBindViewHolder(holder: FunctionalCheckViewHolder, position: Int) {
        dataSource[position].let { item ->
            holder.bind(position, item)
        }
    }

    fun setDataSource(newList: List<MaintenanceProcess>) {
        dataSource = newList
        notifyDataSetChanged()
    }
}
