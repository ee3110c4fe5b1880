/*
 * Shows the issues already recorded in the repair flow as a list, rebuilt each time the shared
 * RepairViewModel emits categoriesWithIssues. Each issue is turned into a CurrentIssueItem by
 * looking up its category and subcategory, then a copy of its symptom trimmed to the spare parts
 * the issue lists. CurrentIssueAdapter renders these items and reports taps as a subcategory. The
 * fragment maps that subcategory back to the first matching issue and sends it to the view model
 * as an ExistingIssue selection. The subscription lives from onViewCreated until onDestroyView.
 */
package app.tier.shelter2.ui.repair.issuelist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.tier.shelter2.R
import app.tier.shelter2.model.Issue
import app.tier.shelter2.model.RepairSubcategory
import app.tier.shelter2.model.Symptom
import app.tier.shelter2.model.VehicleSparePart
import app.tier.shelter2.model.findByIssue
import app.tier.shelter2.model.getLocalisedName
import app.tier.shelter2.ui.component.SparePartItem
import app.tier.shelter2.ui.repair.RepairViewModel
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.fragment_repair_current_issues_list.*
import kotlinx.android.synthetic.main.item_repair_current_issue.view.*
import org.koin.android.ext.android.getKoin
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

class CurrentIssuesListFragment : Fragment() {
    /**
     * getOrCreateScope returns the existing scope for the "RepairActivity" id, so this fragment
     * gets the same RepairViewModel instance as the other repair screens that use this id.
     */
    private val repairScope: Scope = getKoin().getOrCreateScope("RepairActivity", named("repairScope"))
    /**
     * Lazy, so the view model is first resolved when onViewCreated subscribes.
     */
    private val viewModel: RepairViewModel by lazy {
        repairScope.get<RepairViewModel>()
    }
    /**
     * This is cleared rather than disposed in onDestroyView, so it stays usable when the view is
     * recreated and a new subscription is added.
     */
    private val disposeBag = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_repair_current_issues_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(view.context)

        // Each emission rebuilds the whole list and installs a new adapter instead of updating the
        // old one.
        val disposable = viewModel.output.categoriesWithIssues
            .subscribe {
                val list = calculateCurrentIssues(it)

                // With no issues, the empty text replaces the list.
                if (list.isEmpty()) {
                    emptyTextView.visibility = View.VISIBLE
                    recyclerView.visibility = View.GONE
                } else {
                    emptyTextView.visibility = View.GONE
                    recyclerView.visibility = View.VISIBLE

                    // The click lambda captures the emission that built this adapter, so the
                    // lookup searches that snapshot's issues. first takes the earliest matching
                    // issue and throws NoSuchElementException if none matches.
                    recyclerView.adapter = CurrentIssueAdapter(list) { subcategory ->
                        val currentIssue = it.issues.first { currentIssue ->
                            subcategory.matchingForIssue(currentIssue)
                        }
                        viewModel.input.issueSelection.accept(RepairViewModel.IssueSelection.ExistingIssue(currentIssue))
                    }
                }
            }
        disposeBag.add(disposable)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        disposeBag.clear()
    }

    /**
     * Produces one item per issue, in the order of the issues list. The category's name is stored
     * as a plain string, while the whole subcategory is kept for the click callback.
     */
    private fun calculateCurrentIssues(categoriesWithIssues: RepairViewModel.CategoriesWithIssues): List<RepairViewModel.CurrentIssueItem> {
        return categoriesWithIssues.issues.map { issue ->
            val (category, subcategory) = categoriesWithIssues.categories.findByIssue(issue)

            val symptom = calculateSymptom(subcategory, issue)
            RepairViewModel.CurrentIssueItem(symptom, category.name, subcategory)
        }
    }

    /**
     * The symptom is copied rather than changed, so the subcategory's own symptom keeps its full
     * spare part list.
     */
    private fun calculateSymptom(subcategory: RepairSubcategory, issue: Issue) : Symptom {
        val symptom = subcategory.findSymptomByIssue(issue)
        return symptom.copy(vehicleSpareParts = calculateCurrentSpareParts(issue, symptom))
    }

    // Keeps only the spare parts that are recorded on the issue
    private fun calculateCurrentSpareParts(currentIssue: Issue, symptom: Symptom): List<VehicleSparePart> {
        // The result keeps the symptom's order, not the issue's. For example, symptom parts A, B,
        // C and issue ids [C, A] give [A, C].
        return symptom.vehicleSpareParts.filter { part ->
            currentIssue.vehicleSparePartIdList.contains(part.vehicleSparePartId)
        }
    }

    /**
     * Holds a fixed list. New data arrives by building a new adapter.
     */
    class CurrentIssueAdapter(
        private val list: List<RepairViewModel.CurrentIssueItem>,
        private val onSelected: (RepairSubcategory) -> Unit
    ): RecyclerView.Adapter<CurrentIssueAdapter.IssueViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IssueViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_repair_current_issue, parent, false)
            // Every holder gets the same callback, so all rows report through one lambda.
            return IssueViewHolder(view, onSelected)
        }

        override fun onBindViewHolder(holder: IssueViewHolder, position: Int) {
            holder.bind(list[position])
        }

        override fun getItemCount() = list.size

        class IssueViewHolder(
            view: View,
            private val onSelected: (RepairSubcategory) -> Unit
        ): RecyclerView.ViewHolder(view) {

            /**
             * Holders are recycled, so every field and the click listener are set again on each
             * bind to drop the previous row's state.
             */
            fun bind(item: RepairViewModel.CurrentIssueItem) {
                itemView.categoryNameText.text = item.categoryName
                // The subcategory name and the localised symptom name are formatted into one
                // string resource.
                itemView.subcategoryWithSymptomText.text = itemView.subcategoryWithSymptomText.context.getString(
                    R.string.repair_current_issue_item, item.subcategory.name, item.symptom.getLocalisedName(itemView.subcategoryWithSymptomText.context)
                )
                itemView.needsPartTextView.visibility = if (item.symptom.needsPart) View.VISIBLE else View.GONE
                itemView.outOfOrderTextView.visibility = if (item.symptom.outOfOrder) View.VISIBLE else View.GONE

                itemView.setOnClickListener {
                    onSelected(item.subcategory)
                }

                displaySparePartsContainer(item)
            }

            private fun displaySparePartsContainer(item: RepairViewModel.CurrentIssueItem) {
                // The spare part section needs both needsPart and at least one part. The parts are
                // still added to the container while it is hidden.
                val shouldShow = item.symptom.needsPart && item.symptom.vehicleSpareParts.isNotEmpty()
                itemView.separatorView.visibility = if (shouldShow) View.VISIBLE else View.GONE
                itemView.sparePartsLabel.visibility = if (shouldShow) View.VISIBLE else View.GONE
                itemView.sparePartContainer.visibility = if (shouldShow) View.VISIBLE else View.GONE

                // Without this, a recycled holder would keep the earlier row's part views and add
                // more on each bind.
                itemView.sparePartContainer.removeAllViews()
                item.symptom.vehicleSpareParts.forEach {
                    val view = SparePartItem(context = itemView.context)
                    view.setSparePartName(it.name)
                    itemView.sparePartContainer.addView(view)
                }
            }
        }


    }
}
