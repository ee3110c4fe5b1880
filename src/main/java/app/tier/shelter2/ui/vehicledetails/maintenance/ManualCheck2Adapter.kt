/*
 * Shows one row per maintenance process, each with a numbered title, a requirements line, a
 * numeric measure field and resolution buttons. The adapter only reads the list passed to
 * setDataSource. Every edit is reported as a copied MaintenanceProcess through
 * onItemChangedAction, and rows redraw from data only when a new list arrives. A measure is
 * checked with validateMeasure, and an unset callback, a null result or non-numeric text all count
 * as valid. bind sets the texts and listeners, then updateAppearance colours the field and hint
 * and picks which buttons are visible.
 */
package app.tier.shelter2.ui.vehicledetails.maintenance

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import app.tier.shelter2.R
import app.tier.shelter2.model.MaintenanceProcess
import app.tier.shelter2.model.MaintenanceProcessStatus
import app.tier.shelter2.ui.component.MaintenanceButton
import app.tier.shelter2.utils.hideKeyboard
import app.tier.shelter2.utils.setOnImeActionDoneListener
import app.tier.shelter2.utils.showKeyboard

class ManualCheck2Adapter : RecyclerView.Adapter<ManualCheck2Adapter.ManualCheck2ViewHolder>() {

    /**
     * Receives a copy of the bound process with a new status and/or value, from button clicks and
     * from onFocusLost when the measure text changed.
     */
    var onItemChangedAction: ((MaintenanceProcess) -> Unit)? = null
    /**
     * Returns whether the value is acceptable for the process; both onFocusLost and
     * updateAppearance treat a null result or an unset callback as valid.
     */
    var validateMeasure: ((maintenanceProcess: MaintenanceProcess, value: Double) -> Boolean?)? =
        null

    private var list: List<MaintenanceProcess> = emptyList()

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ManualCheck2ViewHolder =
        ManualCheck2ViewHolder(inflateView(parent))

    private fun inflateView(parent: ViewGroup): View =
        LayoutInflater.from(parent.context)
            .inflate(
                R.layout.item_maintenance_manual_check2,
                parent,
                false
            )

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(
        holder: ManualCheck2ViewHolder,
        position: Int
    ) {
        holder.bind(position, list[position])
    }

    /**
     * Replaces the whole list and redraws every row, so a change sent through onItemChangedAction
     * shows in the rows only after the owner passes an updated list here.
     */
    fun setDataSource(newList: List<MaintenanceProcess>) {
        list = newList
        notifyDataSetChanged()
    }

    inner class ManualCheck2ViewHolder(
        view: View
    ) : RecyclerView.ViewHolder(view) {
        private val titleTextView: TextView = view.findViewById(R.id.titleTextView)
        private val requirementsTextView: TextView = view.findViewById(R.id.requirementsTextView)
        private val measureEditText: EditText = view.findViewById(R.id.measureEditText)
        private val hintTextView: TextView = view.findViewById(R.id.hintTextView)

        private val buttonContainer: ConstraintLayout =
            view.findViewById(R.id.resolutionButtonContainer)
        private val noIssueButton: MaintenanceButton = view.findViewById(R.id.noIssueButton)
        private val replaceButton: MaintenanceButton = view.findViewById(R.id.replaceButton)
        private val failButton: MaintenanceButton = view.findViewById(R.id.failButton)

        /**
         * Field text at the last focus gain or last reported change; onFocusLost compares against
         * it so that an unchanged field sends no update.
         */
        private var previousMeasureText: String = ""

        fun bind(index: Int, process: MaintenanceProcess) {
            // The title number is 1-based, e.g. position 0 is shown as check 1.
            titleTextView.text = titleTextView.context.getString(
                R.string.scheduled_maintenance_check_title,
                index + 1,
                process.name
            )

            // Only the label is bolded; process.requirement is inserted as it stands, so any
            // markup it holds is rendered too.
            requirementsTextView.text =
                HtmlCompat.fromHtml(
                    "<b>${
                        requirementsTextView.context.getString(
                            R.string.scheduled_maintenance_check_requirements_label
                        )
                    }</b> ${process.requirement}",
                    HtmlCompat.FROM_HTML_MODE_LEGACY
                )

            measureEditText.setSelectAllOnFocus(true)
            // Listeners are set again on each bind so they capture the process of the current
            // position, since holders are reused.
            measureEditText.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) onFocusGained() else onFocusLost(
                    process
                )
            }
            // The keyboard's done action takes the same path as losing focus, and the lambda
            // returns the Boolean? from hideKeyboard.
            measureEditText.setOnImeActionDoneListener {
                onFocusLost(process)
            }
            // A null value gives an empty field, while 2.5 gives "2.5"; previousMeasureText is set
            // on focus, not here.
            measureEditText.setText(process.value?.toString() ?: "")

            // Each button flips its own isActive and reports its processStatus, or null once it is
            // turned off; processStatus is read at click time after updateButtonAppearance has set
            // it.
            for (button in listOf(noIssueButton, replaceButton, failButton)) {
                button.setOnClickListener {
                    button.isActive = !button.isActive
                    onItemChangedAction?.invoke(
                        process.copy(
                            status = if (button.isActive) button.processStatus else null
                        )
                    )
                }
            }

            // Uses the stored value rather than the field text, so colours and buttons reflect the
            // data last bound.
            updateAppearance(process, process.value)
        }

        private fun onFocusGained() {
            // Remembered so onFocusLost can tell whether the user edited the text.
            previousMeasureText = measureEditText.text.toString()
            measureEditText.context.showKeyboard(measureEditText)
            measureEditText.selectAll()
        }

        /**
         * Reports a change only when the text differs from previousMeasureText, then ends editing
         * and returns the result of hideKeyboard.
         */
        private fun onFocusLost(process: MaintenanceProcess): Boolean? {
            val measureString = measureEditText.text.toString()
            // Non-numeric text such as "" or "abc" parses to null.
            val measureValue = measureString.toDoubleOrNull()

            if (measureString != previousMeasureText) {
                // Kept, so the focus loss that clearFocus below causes reports nothing again.
                previousMeasureText = measureString
                // Without a number, validateMeasure is skipped and the input counts as valid.
                val validated =
                    if (measureValue != null) validateMeasure?.invoke(process, measureValue)
                        ?: true
                    else true
                // Blank or rejected input clears the status but keeps the parsed value; e.g. ""
                // sends status null and value null, while an accepted "3.2" sends NO_ISSUE with
                // 3.2.
                if (measureString.isBlank() || !validated) {
                    onItemChangedAction?.invoke(process.copy(status = null, value = measureValue))
                } else {
                    onItemChangedAction?.invoke(
                        process.copy(
                            status = MaintenanceProcessStatus.NO_ISSUE,
                            value = measureValue,
                        )
                    )
                }
            }

            measureEditText.clearFocus()
            return measureEditText.context.hideKeyboard(measureEditText)
        }

        /**
         * Computes validity once, by the same rule as onFocusLost, and hands it to the three
         * appearance helpers.
         */
        private fun updateAppearance(process: MaintenanceProcess, measureValue: Double?) {
            val isMeasureValid = if (measureValue != null) {
                validateMeasure?.invoke(process, measureValue) ?: true
            } else {
                true
            }

            updateMeasureEditTextAppearance(isMeasureValid)
            updateHintTextViewAppearance(isMeasureValid)
            updateButtonAppearance(process, measureValue, isMeasureValid)
        }

        private fun updateMeasureEditTextAppearance(isMeasureValid: Boolean) {
            // Valid text uses the blue colour and invalid text uses the magenta one.
            measureEditText.setTextColor(
                if (isMeasureValid)
                    ContextCompat.getColor(hintTextView.context, R.color.tierDarkBlue50)
                else
                    ContextCompat.getColor(hintTextView.context, R.color.tierMagenta100)
            )
        }

        private fun updateHintTextViewAppearance(isMeasureValid: Boolean) {
            hintTextView.setTextColor(
                if (isMeasureValid)
                    ContextCompat.getColor(
                        hintTextView.context,
                        R.color.tierDarkBlue50
                    )
                else
                    ContextCompat.getColor(
                        hintTextView.context,
                        R.color.tierMagenta100
                    )
            )
            // The hint switches to the error string whenever the measure is invalid.
            hintTextView.text = hintTextView.context.getString(
                if (isMeasureValid)
                    R.string.moped_maintenance_manual_check_2_hint
                else
                    R.string.moped_maintenance_manual_check_2_hint_error
            )
        }

        private fun updateButtonAppearance(
            process: MaintenanceProcess,
            measureValue: Double?,
            isMeasureValid: Boolean
        ) {
            // A valid value shows only the no-issue button, an invalid value shows replace and
            // fail instead, and with no value none of them shows.
            noIssueButton.visibility =
                if (measureValue != null && isMeasureValid) View.VISIBLE else View.GONE
            // Always drawn active and made unclickable; this must follow the listener set in bind,
            // because setOnClickListener makes a view clickable again.
            noIssueButton.isActive = true
            noIssueButton.isClickable = false
            noIssueButton.processStatus = MaintenanceProcessStatus.NO_ISSUE

            replaceButton.visibility =
                if (measureValue != null && !isMeasureValid) View.VISIBLE else View.GONE
            // Active state follows the stored status, so a toggle made by a click is replaced when
            // the row is bound again.
            replaceButton.isActive = process.status == MaintenanceProcessStatus.REPLACE
            replaceButton.processStatus = MaintenanceProcessStatus.REPLACE

            failButton.visibility =
                if (measureValue != null && !isMeasureValid) View.VISIBLE else View.GONE
            failButton.isActive = process.status == MaintenanceProcessStatus.FAIL
            failButton.processStatus = MaintenanceProcessStatus.FAIL

            // With no value the whole container hides, whatever the buttons' own visibility.
            buttonContainer.visibility = if (measureValue != null) View.VISIBLE else View.GONE
        }
    }
}
