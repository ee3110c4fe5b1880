/*
 * Shows a numbered list of manual checks, each with a title, bold-labelled task and requirement
 * texts and a single checkbox. setDataSource swaps the whole list and rebinds every row, and
 * onBindViewHolder passes each process with its position to bind. Ticking or unticking the box
 * reports a copy of the process through onItemChangedAction instead of editing the list, so the
 * owner must supply an updated list to keep rows in sync.
 */
package app.tier.shelter2.ui.vehicledetails.maintenance

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import app.tier.shelter2.R
import app.tier.shelter2.model.MaintenanceProcess
import app.tier.shelter2.model.MaintenanceProcessStatus

class ManualCheck1Adapter : RecyclerView.Adapter<ManualCheck1Adapter.ManualCheck1ViewHolder>() {

    var onItemChangedAction: ((MaintenanceProcess) -> Unit)? = null

    private var dataSource: List<MaintenanceProcess> = emptyList()

    inner class ManualCheck1ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val title: TextView = view.findViewById(R.id.titleTextView)
        private val task: TextView = view.findViewById(R.id.taskTextView)
        private val requirements: TextView = view.findViewById(R.id.requirementsTextView)
        private val checkBox: CheckBox = view.findViewById(R.id.checkBox)

        fun bind(position: Int, process: MaintenanceProcess) {
            title.text = title.context.getString(
                R.string.scheduled_maintenance_check_title,
                position + 1,
                process.name,
            )

            // The label is wrapped in bold tags and the description is inserted as is, so any
            // markup inside the description is rendered as HTML too.
            task.text = HtmlCompat.fromHtml(
                "<b>${task.context.getString(R.string.scheduled_maintenance_check_task_label)}</b> ${process.description}",
                HtmlCompat.FROM_HTML_MODE_LEGACY
            )

            requirements.text = HtmlCompat.fromHtml(
                "<b>${requirements.context.getString(R.string.scheduled_maintenance_check_requirements_label)}</b> ${process.requirement}",
                HtmlCompat.FROM_HTML_MODE_LEGACY
            )

            // Only NO_ISSUE shows as ticked. A null or any other status leaves the box empty.
            checkBox.isChecked = process.status == MaintenanceProcessStatus.NO_ISSUE

            // The CheckBox has already flipped its checked state when this listener runs, so
            // isChecked is the new value.
            checkBox.setOnClickListener {
                onItemChangedAction?.invoke(
                    // Reset status when checkbox is unchecked.
                    process.copy(
                        status = if (checkBox.isChecked) MaintenanceProcessStatus.NO_ISSUE else null
                    )
                )
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ManualCheck1ViewHolder {
        return ManualCheck1ViewHolder(inflateView(parent))
    }

    private fun inflateView(parent: ViewGroup): View {
        val inflater = LayoutInflater.from(parent.context)
        return inflater.inflate(R.layout.item_maintenance_manual_check1, parent, false)
    }

    override fun getItemCount(): Int = dataSource.size

    override fun onBindViewHolder(holder: ManualCheck1ViewHolder, position: Int) {
        dataSource[position].let { item ->
            holder.bind(position, item)
        }
    }

    /**
     * Replaces the list reference and redraws all rows. Row numbers follow list order, starting at
     * one.
     */
    fun setDataSource(newList: List<MaintenanceProcess>) {
        dataSource = newList
        notifyDataSetChanged()
    }
}
