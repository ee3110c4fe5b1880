/*
 * Shows the details of one repair issue by binding RepairViewModel outputs to the views and
 * feeding button clicks and dialog answers back into its inputs. The view model is resolved from a
 * Koin scope with id "RepairActivity", which is created on first use and reused after that, so the
 * instance comes from that shared scope rather than from the fragment. All subscriptions are made
 * in onViewCreated and collected in one CompositeDisposable that is cleared in onDestroyView, so
 * each new view starts with fresh subscriptions. The outfleet, remove, close and deploy actions
 * only reach the view model through the positive button of a confirmation dialog. The front fork
 * ID report activity returns its result through onActivityResult, which closes the issue on
 * success.
 */
package app.tier.shelter2.ui.repair.issuedetails

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import app.tier.shelter2.R
import app.tier.shelter2.model.Issue
import app.tier.shelter2.model.RepairSubcategory
import app.tier.shelter2.model.Symptom
import app.tier.shelter2.model.getLocalisedName
import app.tier.shelter2.ui.component.SparePartItem
import app.tier.shelter2.ui.component.TierButton
import app.tier.shelter2.ui.links.ExternalLinkAdapter
import app.tier.shelter2.ui.links.WebContentActivity
import app.tier.shelter2.ui.main.MainActivity
import app.tier.shelter2.ui.repair.RepairActivity
import app.tier.shelter2.ui.repair.RepairViewModel
import app.tier.shelter2.ui.vehicledetails.frontforkid.FrontForkIdReportActivity
import app.tier.shelter2.utils.Optional
import app.tier.shelter2.utils.showErrorSnackbar
import app.tier.shelter2.utils.showSnackbar
import app.tier.shelter2.utils.trigger

import coil.Coil
import coil.api.load

import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding3.view.clicks

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.Observables

import kotlinx.android.synthetic.main.fragment_repair_issue_detail.view.*

import org.koin.android.ext.android.getKoin
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

class IssueDetailFragment : Fragment() {

    /**
     * Evaluated when the fragment is constructed, so Koin must already be started by then;
     * getOrCreateScope returns the existing scope with this id or creates it.
     */
    private val repairScope: Scope = getKoin().getOrCreateScope("RepairActivity", named("repairScope"))

    /**
     * Resolved on first access, which in practice happens in onViewCreated, and then kept for the
     * fragment's lifetime.
     */
    private val viewModel: RepairViewModel by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
        repairScope.get<RepairViewModel>()
    }

    /**
     * Holds only the subscriptions of the current view.
     */
    private val aliveDisposableBag = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_repair_issue_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each subscriber calls requireView(), which throws once the view is gone, so these
        // subscriptions must not outlive onDestroyView.
        viewModel.output.categoryName.subscribe {
            requireView().categoryName.text = it
        }.disposeOnDestroy()

        viewModel.output.subcategoryName.subscribe {
            requireView().subcategoryName.text = it
        }.disposeOnDestroy()

        updateSymptom()

        // combineLatest emits nothing until both status and symptom have emitted at least once,
        // then re-evaluates when either changes. For example, status OPEN with a symptom whose
        // outfleeting is true shows the outfleet and remove buttons, while a RESOLVED-like status
        // hides both and relabels the action button.
        Observables.combineLatest(
                viewModel.output.details.issuesStatus,
                viewModel.output.details.symptom
        ).subscribe { (status, symptom) ->
            val outfleetingEnabled = if (symptom is Optional.Some<Symptom>) {
                symptom.value.outfleeting
            } else {
                false
            }

            // Only MISSING_PARTS and OPEN count as still being repaired; every other status is
            // treated as done.
            val repairing = status == Issue.Status.MISSING_PARTS || status == Issue.Status.OPEN

            requireView().outfleetedButton.isVisible = outfleetingEnabled && repairing
            requireView().removeIssue.isVisible = repairing
            if (repairing) {
                requireView().actionButton.setText(R.string.error_detail_fixed)
            } else {
                requireView().actionButton.setText(R.string.error_detail_needs_repair)
            }
        }.disposeOnDestroy()

        // For example, an Outfleet emission puts the outfleet button into loading and disables the
        // action and remove buttons, and a later None re-enables all three.
        viewModel.output.details.loading.subscribe { type ->
            setState(requireView().actionButton, type, RepairViewModel.LoadType.Action)
            setState(requireView().outfleetedButton, type, RepairViewModel.LoadType.Outfleet)
            setState(requireView().removeIssue, type, RepairViewModel.LoadType.Remove)
        }.disposeOnDestroy()

        viewModel.output.details.showVehicleDetails.subscribe {
            // FLAG_ACTIVITY_CLEAR_TOP reuses an existing MainActivity in the task and finishes the
            // activities above it.
            val intent = Intent(activity, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        }.disposeOnDestroy()

        // The report's result is matched in onActivityResult by REQUEST_FRONT_FORK_ID_REPORT.
        viewModel.output.details.showFrontForkIdReportActivity.subscribe { vehicle ->
            displayFrontForkIdActivity(vehicle.vehicleCode)
        }.disposeOnDestroy()

        viewModel.output.details.showDeployConfirmationDialog.subscribe { showDeployConfirmation() }.disposeOnDestroy()

        viewModel.output.details.showCloseIssueConfirmationDialog.subscribe { showCloseIssueConfirmation() }.disposeOnDestroy()

        viewModel.output.details.showSymptomSelection.subscribe(this::showSymptomSelection).disposeOnDestroy()

        handleSubcategoryLinks(view)
        handleImageLoading()

        // Action clicks go straight into the view model, while outfleet and remove clicks first
        // ask for confirmation.
        requireView().actionButton.clicks().subscribe(viewModel.input.details.actionClicked).disposeOnDestroy()
        requireView().outfleetedButton.clicks().subscribe { showOutfleetConfirmation() }.disposeOnDestroy()
        requireView().removeIssue.setOnClickListener {
            showRemoveConfirmation()
        }
    }

    private fun displayFrontForkIdActivity(vehicleCode: Int) {
        val intent = Intent(requireContext(), FrontForkIdReportActivity::class.java)
        intent.putExtra("vehicleCode", vehicleCode)
        startActivityForResult(intent, REQUEST_FRONT_FORK_ID_REPORT)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // clear() disposes every collected subscription but leaves the bag usable for the next
        // view.
        aliveDisposableBag.clear()
    }

    /**
     * An empty symptom hides only the name; the part, out-of-order and spare part views keep
     * whatever state the last present symptom gave them.
     */
    private fun updateSymptom() {
        viewModel.output.details.symptom.subscribe { optionalSymptom ->
            optionalSymptom.fold({
                requireView().symptomName.isVisible = false
            }, { symptom ->
                requireView().symptomName.isVisible = true
                requireView().symptomName.text = symptom.getLocalisedName(requireView().symptomName.context)
                requireView().needsPartTextView.isVisible = symptom.needsPart
                requireView().outOfOrderTextView.isVisible = symptom.outOfOrder
                displaySpareParts(symptom)
            })
        }.disposeOnDestroy()
    }

    internal fun displaySpareParts(symptom: Symptom) {
        // Both conditions must hold, so a symptom with spare parts but needsPart false hides the
        // section.
        val isVisible = symptom.needsPart && symptom.vehicleSpareParts.isNotEmpty()
        requireView().separatorView.isVisible = isVisible
        requireView().sparePartsLabel.isVisible = isVisible

        requireView().sparePartContainer.isVisible = isVisible
        // Clearing before refilling keeps repeated symptom emissions from stacking duplicate
        // items; items are still added when the section is hidden.
        requireView().sparePartContainer.removeAllViews()

        for (sparePart in symptom.vehicleSpareParts) {
            val item = SparePartItem(requireContext()).apply {
                setSparePartName(sparePart.name)
            }
            requireView().sparePartContainer.addView(item)
        }
    }

    private fun showRemoveConfirmation() {
        // The cast throws if the fragment is not attached to an activity.
        AlertDialog.Builder(activity as Activity).run {
            setTitle(R.string.issue_detail_remove_confirm_title)
            setMessage(R.string.issue_detail_remove_confirm_message)
            setNegativeButton(R.string.issue_detail_remove_confirm_negative, null)
            // Only this button fires removeIssue; the negative button just closes the dialog.
            setPositiveButton(R.string.issue_detail_remove_confirm_positive) { dialog, _ ->
                viewModel.input.details.removeIssue.trigger()
                dialog.dismiss()
            }
            show()
        }
    }

    private fun showSymptomSelection(subcategory: RepairSubcategory) {
        (activity as? RepairActivity)?.let { activity ->
            activity.displayReportDialog(subcategory,
                    { symptomId, spareParts -> viewModel.input.details.addIssue.accept(RepairViewModel.AddIssueContext(symptomId, subcategory.name, spareParts)) },
                    { })
        }
    }

    private fun showOutfleetConfirmation() {
        AlertDialog.Builder(activity as Activity).run {
            setTitle(R.string.error_detail_outfleet_confirmation_title)
            setMessage(R.string.error_detail_outfleet_confirmation_message)
            setPositiveButton(R.string.error_detail_outfleet_confirmation_yes) { dialog, _ ->
                viewModel.input.details.outfleetedClicked.trigger()
                dialog.dismiss()
            }
            setNegativeButton(R.string.error_detail_outfleet_confirmation_no, null)
            show()
        }
    }

    /**
     * Shown when the view model signals that all issues are resolved.
     */
    private fun showDeployConfirmation() {
        AlertDialog.Builder(activity as Activity).run {
            setTitle(R.string.error_detail_all_issues_resolved_title)
            setMessage(R.string.error_detail_all_issues_resolved)
            setPositiveButton(R.string.error_detail_all_issues_resolved_yes) { dialog, _ ->
                viewModel.input.details.readyToDeploy.trigger()
                dialog.dismiss()
            }
            setNegativeButton(R.string.error_detail_all_issues_resolved_no) { dialog, _ ->
                requireActivity().supportFragmentManager.popBackStack()
                dialog.dismiss()
            }
            // The dialog cannot be dismissed by back or outside taps, so one of the two branches
            // always runs.
            setCancelable(false)
            show()
        }
    }

    private fun showCloseIssueConfirmation() {
        AlertDialog.Builder(activity as Activity).run {
            setTitle(R.string.issue_detail_close_issue_confirmation_title)
            setMessage(R.string.issue_detail_close_issue_confirmation_message)
            setPositiveButton(R.string.issue_detail_close_issue_confirmation_positive) { dialog, _ ->
                viewModel.input.details.closeIssue.trigger()
                dialog.dismiss()
            }
            setNegativeButton(R.string.dialog_button_cancel) { dialog, _ ->
                dialog.dismiss()
            }
            show()
        }

    }

    // The button of the running action shows a spinner; all others are disabled until loading ends.
    private fun setState(button: TierButton, loadType: RepairViewModel.LoadType, myType: RepairViewModel.LoadType) {
        // The `myType` branch compares the emitted load type with this button's own type, so only
        // the button of the running action enters loading.
        when (loadType) {
            RepairViewModel.LoadType.None -> {
                button.isLoading = false
                button.isEnabled = true
            }
            myType -> button.isLoading = true
            else -> button.isEnabled = false
        }
    }

    /**
     * Adds the subscription to the bag so that onDestroyView disposes it.
     */
    private fun Disposable.disposeOnDestroy() = aliveDisposableBag.add(this)

    private fun handleSubcategoryLinks(view: View) {
        // Each emission builds a new layout manager and adapter for the link list.
        viewModel.output.subcategoryLinks.subscribe { links ->
            requireView().recyclerView
                    .apply {
                        setHasFixedSize(true)
                        layoutManager = LinearLayoutManager(view.context)
                        adapter = ExternalLinkAdapter(links) {
                            // A tapped link opens WebContentActivity as single-top, with the link
                            // and the fixed path "/issue/link/" as extras.
                            startActivity(Intent(context, WebContentActivity::class.java)
                                    .apply {
                                        flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    }.putExtra(WebContentActivity.EXTRA_LINK, it)
                                    .putExtra(WebContentActivity.EXTRA_LINK_PATH, "/issue/link/")
                            )
                        }
                    }
        }.disposeOnDestroy()
    }

    private fun handleImageLoading() {
        viewModel.output.subcategoryImageUrl.subscribe { imageUrl ->
            imageUrl.fold({
                requireView().subcategoryImageView.apply {
                    isVisible = false

                    Coil.loader().clearMemory()
                }
            }, { url ->
                requireView().subcategoryImageView.apply {
                    isVisible = true

                    // Loads with a crossfade and shows img_error if the load fails.
                    load(url) {
                        crossfade(true)
                        error(R.drawable.img_error)
                    }
                }
            })

        }.disposeOnDestroy()
    }

    companion object {
        /**
         * Request code used to recognise the front fork ID report result in onActivityResult.
         */
        private const val REQUEST_FRONT_FORK_ID_REPORT = 0
    }

    /**
     * A success result closes the issue and confirms with a snackbar, an error result only shows
     * an error snackbar, and any other result code, such as a cancel, is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 100: front fork id updated, 101: update failed
        when (requestCode) {
            REQUEST_FRONT_FORK_ID_REPORT -> when (resultCode) {
                FrontForkIdReportActivity.RESULT_FRONT_FORK_ID_REPORT_SUCCESS -> {
                    viewModel.input.details.closeIssue.trigger()
                    // view is read null-safely because the result can arrive when no view exists.
                    view?.showSnackbar(R.string.front_fork_id_update_success, Snackbar.LENGTH_SHORT)
                }
                FrontForkIdReportActivity.RESULT_FRONT_FORK_ID_REPORT_ERROR -> {
                    view?.showErrorSnackbar(R.string.front_fork_id_update_error, Snackbar.LENGTH_SHORT)
                }
            }
        }
    }
}
