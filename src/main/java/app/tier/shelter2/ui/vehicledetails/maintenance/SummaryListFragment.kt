/*
 * Shows one tab of a maintenance summary: the maintenance processes for a single resolution type
 * (failed, repaired or replaced), read from a view model shared through a Koin scope. The
 * resolution type comes from the fragment arguments in onViewCreated. It picks both the
 * description text and which view model filter builds the list. Subscriptions start in onResume
 * and are cleared in onPause, so the list and the progress bar only update while the fragment is
 * resumed. Tapping an editable item opens a status bottom sheet, and choosing a different status
 * sends a copy of that process to the view model input.
 */
package app.tier.shelter2.ui.vehicledetails.maintenance

import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.tier.shelter2.R
import app.tier.shelter2.model.Maintenance
import app.tier.shelter2.model.MaintenanceProcess
import app.tier.shelter2.model.MaintenanceProcessStatus
import app.tier.shelter2.ui.component.MaintenanceSummaryItem
import app.tier.shelter2.ui.component.TierButton
import com.jakewharton.rxbinding3.view.clicks
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import kotlinx.android.parcel.Parcelize
import org.koin.android.ext.android.getKoin
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

class SummaryListFragment : Fragment() {
    private lateinit var resolutionType: ResolutionType

    /**
     * The scope is looked up by a fixed id, so every instance of this fragment gets the same scope
     * and therefore the same SummaryMainFragmentViewModel.
     */
    private val summaryScope: Scope = getKoin().getOrCreateScope("SummaryMainFragment", named("maintenanceSummaryScope"))
    private val viewModel by lazy { summaryScope.get<SummaryMainFragmentViewModel>() }

    /**
     * Holds every subscription made in onResume. It is cleared rather than disposed in onPause, so
     * it can be reused on the next resume.
     */
    private val disposable = CompositeDisposable()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_maintenance_summary_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing argument falls back to the first declared constant, which is FAILED.
        resolutionType = arguments?.getParcelable(KEY_RESOLUTION_TYPE) ?: ResolutionType.values()[0]

        view.findViewById<View>(R.id.noAvailableDataLayout).apply {
            findViewById<TextView>(R.id.labelTextView).text = getString(R.string.scheduled_maintenance_summary_no_issues_label)
            // Each of these views is tagged with the enum name, for example "REPAIRED", so the
            // same ids in several instances of this fragment carry different tags.
            tag = resolutionType.toString()
        }
        view.findViewById<TextView>(R.id.descriptionTextView).apply {
            text = getDescriptionString()
            tag = resolutionType.toString()
        }
        view.findViewById<ScrollView>(R.id.summaryWithIssues).apply {
            tag = resolutionType.toString()
        }
        view.findViewById<TierButton>(R.id.addToRepairButton).apply {
            tag = resolutionType.toString()
        }
    }

    private fun getDescriptionString(): String {
        return when (resolutionType) {
            ResolutionType.REPAIRED -> getString(R.string.scheduled_maintenance_summary_already_repaired_label)
            ResolutionType.REPLACED -> getString(R.string.scheduled_maintenance_summary_already_replaced_label)
            ResolutionType.FAILED -> getString(R.string.scheduled_maintenance_summary_failed_during_maintenance_label)
        }
    }

    override fun onResume() {
        super.onResume()
        // A new click subscription is made on each resume. Because onPause clears the disposable,
        // only one is active at a time.
        requireView().findViewById<View>(R.id.addToRepairButton).clicks().subscribe(viewModel.input.addToRepairPressed).addTo(disposable)
        // Each emission is a pair destructured into the maintenance and the allowInteractions
        // flag. It is observed on the main thread because the handler touches views.
        viewModel.output.maintenanceAndInteractions
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { (maintenance, allowInteractions) ->
                displaySummaryItems(getMaintenanceCheckItems(maintenance), allowInteractions)
            }.addTo(disposable)
        viewModel.output.loading.observeOn(AndroidSchedulers.mainThread()).subscribe {
            requireView().findViewById<View>(R.id.progressBar).visibility = if (it) View.VISIBLE else View.GONE
        }.addTo(disposable)
    }

    private fun getMaintenanceCheckItems(
            maintenance: Maintenance
    ): List<MaintenanceProcess> {
        return when (resolutionType) {
            ResolutionType.REPAIRED -> viewModel.getRepairedItems(maintenance)
            ResolutionType.REPLACED -> viewModel.getReplacedItems(maintenance)
            ResolutionType.FAILED -> viewModel.getFailedItems(maintenance)
        }
    }

    private fun displaySummaryItems(
        maintenanceProcessList: List<MaintenanceProcess>,
        allowInteractions: Boolean
    ) {
        // With an empty list, old item views stay in the container but their scroll view is
        // hidden. The add-to-repair button visibility is left unchanged.
        if (maintenanceProcessList.isEmpty()) {
            requireView().findViewById<View>(R.id.noAvailableDataLayout).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.summaryWithIssues).visibility = View.GONE
        } else {
            // Removing the previous items makes a re-emission replace the list instead of
            // appending to it.
            requireView().findViewById<LinearLayout>(R.id.itemContainer).removeAllViews()
            for (summaryItem in maintenanceProcessList) {
                val item = MaintenanceSummaryItem(requireContext()).apply {
                    setSummaryItem(summaryItem)

                    hasEditIcon = allowInteractions
                    // The click handler is only wired when interactions are allowed, so read-only
                    // items cannot open the bottom sheet.
                    if (hasEditIcon) {
                        setOnClickAction { showStatusBottomSheet(it) }
                    }
                }
                requireView().findViewById<LinearLayout>(R.id.itemContainer).addView(item)
            }
            // The button is shown only for FAILED with interactions allowed. For example, REPAIRED
            // with allowInteractions true gives GONE.
            requireView().findViewById<View>(R.id.addToRepairButton).visibility =
                if (allowInteractions && shouldDisplayAddToRepairButton()) View.VISIBLE else View.GONE
            requireView().findViewById<View>(R.id.noAvailableDataLayout).visibility = View.GONE
            requireView().findViewById<View>(R.id.summaryWithIssues).visibility = View.VISIBLE
        }
    }

    private fun shouldDisplayAddToRepairButton(): Boolean {
        return when (resolutionType) {
            ResolutionType.REPAIRED, ResolutionType.REPLACED -> false
            ResolutionType.FAILED -> true
        }
    }

    private fun showStatusBottomSheet(summaryItem: MaintenanceProcess) {
        val bottomSheet = MaintenanceStatusBottomSheetFragment().apply {
            arguments = Bundle().apply {
                // The item's current status goes into the sheet's arguments under the key
                // "maintenanceProcessStatus".
                putParcelable("maintenanceProcessStatus", summaryItem.status)
            }
            // The lambda captures summaryItem, so the chosen status applies to the item that was
            // tapped.
            onClickAction = { statusBottomSheetOnItemClicked(it, summaryItem) }
        }
        bottomSheet.show(
            childFragmentManager,
            "maintenance_status_bottom_sheet_fragment"
        )
    }

    private fun statusBottomSheetOnItemClicked(item: View, summaryItem: MaintenanceProcess) {
        // Maps the tapped row to a status: the repaired row gives ADJUSTED, replaced gives REPLACE
        // and failed gives FAIL. Any other view id is ignored.
        when (item.id) {
            R.id.repairedStatusItem ->
                updateSummaryItem(summaryItem, MaintenanceProcessStatus.ADJUSTED)
            R.id.replacedStatusItem ->
                updateSummaryItem(summaryItem, MaintenanceProcessStatus.REPLACE)
            R.id.failedStatusItem ->
                updateSummaryItem(summaryItem, MaintenanceProcessStatus.FAIL)
        }
    }

    private fun updateSummaryItem(summaryItem: MaintenanceProcess, status: MaintenanceProcessStatus) {
        // Picking the status the item already has sends nothing, for example marking a FAIL item
        // as failed again.
        if (status != summaryItem.status) {
            viewModel.input.updatedMaintenanceProcess.accept(summaryItem.copy(status = status))
        }
    }

    /**
     * Parcelable so it can be stored in the arguments under KEY_RESOLUTION_TYPE. Declaration order
     * matters, because the fallback in onViewCreated takes index 0.
     */
    @Parcelize
    enum class ResolutionType: Parcelable {
        FAILED,
        REPAIRED,
        REPLACED
    }

    override fun onPause() {
        super.onPause()
        // Clearing drops all subscriptions made in onResume, which stops view updates while
        // paused.
        disposable.clear()
    }

    companion object {
        const val KEY_RESOLUTION_TYPE = "resolutionType"
    }
}
