/*
 * Runs the repair flow for one vehicle taken from the navigation args: it starts with the issue
 * list fragment and swaps in the issue detail fragment whenever the view model reports a
 * selection. It also toggles a progress overlay and shows error snackbars from the view model's
 * outputs. The view model comes from a Koin scope opened when the activity is built and closed in
 * onDestroy. A symptom picker dialog turns each non-archived symptom of a subcategory into a
 * selectable item; the picked item and its spare-part choices decide whether Save is enabled and
 * what the save callback receives.
 */
package app.tier.shelter2.ui.repair

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.navigation.navArgs
import app.tier.shelter2.R
import app.tier.shelter2.model.RepairSubcategory
import app.tier.shelter2.ui.base.BaseActivity
import app.tier.shelter2.ui.component.SymptomItem
import app.tier.shelter2.ui.component.TierButton
import app.tier.shelter2.ui.repair.issuedetails.IssueDetailFragment
import app.tier.shelter2.ui.repair.issuelist.IssueListMainFragment
import app.tier.shelter2.utils.fitWidthToActivity
import app.tier.shelter2.utils.showErrorSnackbar
import com.google.android.material.snackbar.Snackbar
import kotlinx.android.synthetic.main.activity_repair.*
import org.koin.android.ext.android.getKoin
import org.koin.core.qualifier.named

class RepairActivity : BaseActivity() {

    companion object {
        private const val DEFAULT_ACTION_BAR_ELEVATION = 0f
        const val REPAIR_SCOPE_ID = "RepairActivity"
        const val REPAIR_SCOPE_QUALIFIER = "repairScope"
    }

    /**
     * getOrCreateScope returns the open scope with this ID if one exists, so anything resolving it
     * while the activity lives gets the same instances until onDestroy closes it.
     */
    private val repairScope = getKoin().getOrCreateScope(REPAIR_SCOPE_ID, named(REPAIR_SCOPE_QUALIFIER))
    /**
     * Resolved from the repair scope on first access, not when the activity is constructed.
     */
    override val viewModel: RepairViewModel by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { repairScope.get() }
    private val args: RepairActivityArgs by navArgs()
    /**
     * Set when a symptom is tapped in the open dialog and cleared each time a dialog is shown, so
     * an earlier dialog's pick is never saved.
     */
    private var selectedSymptomItem: SymptomItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_repair)

        // navArgs reads the intent extras through RepairActivityArgs.fromBundle, which throws if
        // the vehicle is missing or null.
        val vehicle = args.vehicle

        supportActionBar?.run {
            elevation = DEFAULT_ACTION_BAR_ELEVATION
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_keyboard_arrow_left)
            title = "#${vehicle.vehicleCode}"
        }

        // A recreated activity keeps the fragments it restored.
        if (savedInstanceState == null)
            supportFragmentManager.beginTransaction()
                .add(R.id.fragmentContainer, IssueListMainFragment())
                .commit()

        // The "details" tag check keeps repeated selection events from stacking a second detail
        // fragment; the back stack entry lets back or up return to the list.
        viewModel.output.issueSelection
            .subscribe {
                if (supportFragmentManager.findFragmentByTag("details") == null) {
                    supportFragmentManager.beginTransaction()
                        .replace(R.id.fragmentContainer, IssueDetailFragment(), "details")
                        .addToBackStack("details")
                        .commit()
                }
            }
            .disposeOnDestroy()

        viewModel.output.loading
            .subscribe { progressLayout.visibility = if (it) View.VISIBLE else View.GONE }
            .disposeOnDestroy()

        viewModel.output.actionError
            .subscribe {
                fragmentContainer.showErrorSnackbar(R.string.error_vehicle_action, Snackbar.LENGTH_SHORT)
            }
            .disposeOnDestroy()

        viewModel.output.issueNotValidError
            .subscribe { shortId ->
                fragmentContainer.showErrorSnackbar(
                    getString(R.string.repair_error_invalid_signal_issue, shortId),
                    Snackbar.LENGTH_SHORT
                )
            }
            .disposeOnDestroy()

        // The vehicle is pushed only after every output subscription is in place.
        viewModel.input.vehicle.accept(vehicle)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up behaves like back: with details on the back stack it returns to the list, otherwise
        // it closes the activity; true marks the item as handled.
        return if (item.itemId == android.R.id.home) {
            if (supportFragmentManager.findFragmentByTag("details") != null) {
                supportFragmentManager.popBackStack()
            } else {
                finish()
            }

            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onDestroy() {
        // Releases every instance held by the scope, the view model included.
        repairScope.close()
        super.onDestroy()
    }

    /**
     * Shows a modal for choosing one symptom of the subcategory and its spare parts; saveAction
     * receives the symptom ID and the chosen part IDs, and dismissAction runs on every dismissal,
     * since cancel and save both dismiss.
     */
    fun displayReportDialog(
        subcategory: RepairSubcategory,
        saveAction: (Int, List<Int>) -> Unit,
        dismissAction: () -> Unit,
    ) {
        selectedSymptomItem = null
        // Inflated without a parent because the dialog supplies the container once setView is
        // applied.
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_symptom_selector, null).apply {
            findViewById<TextView>(R.id.symptomSelectorDialogTitle).text = subcategory.name
        }

        val symptomSelectorDialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .create().apply {
                setOwnerActivity(this@RepairActivity)
                setOnDismissListener { dismissAction() }
            }

        setupDialogItems(symptomSelectorDialog, dialogView, subcategory, saveAction)

        symptomSelectorDialog.show()
        symptomSelectorDialog.fitWidthToActivity()
    }

    private fun setupDialogItems(
        dialog: AlertDialog,
        dialogView: View,
        subcategory: RepairSubcategory,
        saveAction: (Int, List<Int>) -> Unit,
    ) {
        dialogView.findViewById<TierButton>(R.id.cancelButton).setOnClickListener {
            dialog.dismiss()
        }

        val saveButton = dialogView.findViewById<TierButton>(R.id.saveButton).apply {
            setOnClickListener {
                // Does nothing until a symptom of this dialog is picked; toList passes a copy of
                // the chosen parts, not the live set.
                selectedSymptomItem?.let { saveAction(it.symptomId, it.selectedSpareParts.toList()); dialog.dismiss() }
            }
        }

        val symptomContainer = dialogView.findViewById<LinearLayout>(R.id.symptomContainer)
        populateSymptomItemContainer(symptomContainer, saveButton, subcategory)
    }

    private fun populateSymptomItemContainer(
        symptomContainer: LinearLayout,
        saveButton: TierButton,
        subcategory: RepairSubcategory,
    ) {
        // Archived symptoms are skipped and the numbering counts only shown items, so with three
        // symptoms where the second is archived, the shown ones get 1 and 2.
        subcategory.vehicleSymptoms.filterNot { it.archived }.forEachIndexed { index, item ->
            SymptomItem(this).apply {
                setupItem(index + 1, item)
                // A tap makes this item the single selection and rechecks Save against it.
                onClickAction = { itemView ->
                    handleSymptomItemSelection(symptomContainer, itemView)
                    handleSaveButtonState(saveButton, itemView)
                }
                // Changing spare parts rechecks Save against the item whose parts changed.
                onSparePartSelectionChangeAction = { this@RepairActivity.handleSaveButtonState(saveButton, it) }
            }.also { symptomContainer.addView(it) }
        }
    }

    /**
     * Radio-style selection: only pickedItem stays selected, and children that are not SymptomItem
     * are left as they are.
     */
    private fun handleSymptomItemSelection(container: LinearLayout, pickedItem: SymptomItem) {
        container.children.forEach { symptomView ->
            if (symptomView is SymptomItem) symptomView.isItemSelected = symptomView == pickedItem
        }
        selectedSymptomItem = pickedItem
    }

    private fun handleSaveButtonState(saveButton: TierButton, item: SymptomItem) {
        // Zero or one available part enables Save at once; with two or more, at least one must be
        // ticked, so three available and none ticked keeps Save disabled.
        saveButton.isEnabled = when (item.availableSpareParts) {
            0, 1 -> true
            else -> item.selectedSpareParts.isNotEmpty()
        }
    }
}
