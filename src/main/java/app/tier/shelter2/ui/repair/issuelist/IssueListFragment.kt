/*
 * Shows a searchable, expandable list of repair categories and subcategories, hiding subcategories
 * that already have an issue, are archived, or were just reported by swipe. Each emission of the
 * view model's filtered categories-with-issues is stored, used to prune hiddenSubcategories, and
 * then turned into a brand-new CategoryAdapter. Search text changes go back to the view model as
 * (old, new) pairs, which updateAdapter later reads to choose between expanding all groups and
 * restoring the previous ones. Tapping a subcategory selects its existing issue or a new one, and
 * swiping left opens the activity's report dialog.
 */
package app.tier.shelter2.ui.repair.issuelist

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import app.tier.shelter2.R
import app.tier.shelter2.ui.repair.RepairActivity
import app.tier.shelter2.ui.repair.RepairViewModel
import app.tier.shelter2.utils.color
import app.tier.shelter2.utils.dpToPx
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import kotlinx.android.synthetic.main.fragment_repair_issue_list.*
import org.koin.android.ext.android.getKoin
import org.koin.core.qualifier.named

class IssueListFragment : Fragment() {

    /**
     * The fixed scope id means this fragment resolves the same scope instance, and so the same
     * view model, as any other code asking for that id.
     */
    private val repairScope = getKoin().getOrCreateScope("RepairActivity", named("repairScope"))
    private val viewModel: RepairViewModel by repairScope.inject()
    /**
     * Assigned only inside the subscription, so calling updateAdapter before the first emission
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var categoriesWithIssues: RepairViewModel.CategoriesWithIssues
    private val disposeBag = CompositeDisposable()
    /**
     * Replaced on every updateAdapter, and the isInitialized checks cover listeners that can fire
     * before the first emission.
     */
    internal lateinit var adapter: CategoryAdapter

    // Subcategories reported via swipe; shown again once a matching issue arrives
    internal val hiddenSubcategories = mutableSetOf<Int>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_repair_issue_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        errorList.setHasFixedSize(true)

        errorList.layoutManager = LinearLayoutManager(errorList.context)

        val itemTouchHelper = ItemTouchHelper(SwipeCallback())
        itemTouchHelper.attachToRecyclerView(errorList)

        viewModel.output.filteredCategoriesWithIssues
            .subscribe {
                categoriesWithIssues = it

                // For each issue, the first subcategory across all categories that
                // matchingForIssue accepts is taken. Issues with no match give null and are
                // dropped, and the matched ids leave hiddenSubcategories.
                it.issues
                    .map { issue -> it.categories.flatMap { it.subcategories }.firstOrNull { it.matchingForIssue(issue) } }
                    .mapNotNull { it?.id }
                    .also(hiddenSubcategories::removeAll)

                updateAdapter()
            }
            .addTo(disposeBag)

        searchViewLabel.setOnClickListener {
            searchView.isIconified = false
        }

        searchView.apply {
            // Lets the expanded search field span the full screen width instead of the widget's
            // default maximum.
            maxWidth = requireContext().resources.displayMetrics.widthPixels
            setOnSearchClickListener {
                searchViewLabel.visibility = View.GONE
            }
            setOnCloseListener {
                searchViewLabel.visibility = View.VISIBLE
                if (::adapter.isInitialized) {
                    adapter.collapseAllGroups()
                }
                // Returning false keeps SearchView's own close handling.
                false
            }
            setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextChange(newText: String?): Boolean {
                    // old is the second half of the last pair sent, so each pair describes the
                    // step from the previous query to the current one.
                    val old = getOldSearchString()
                    val new = newText?.trim() ?: ""
                    // Collapses only when the query has just become empty: "br" to "" collapses,
                    // while "" to "" leaves groups as they are.
                    if (new != old && new.isEmpty() && ::adapter.isInitialized) {
                        adapter.collapseAllGroups()
                    }
                    viewModel.input.searchStrings.accept(old to new)
                    return false
                }

                override fun onQueryTextSubmit(query: String?): Boolean {
                    val old = getOldSearchString()
                    val new = query?.trim() ?: ""
                    viewModel.input.searchStrings.accept(old to new)
                    return false
                }
            })
        }
    }

    override fun onResume() {
        super.onResume()
        // The label is otherwise toggled only by the search click and close listeners, so it is
        // resynced with the icon state here.
        searchViewLabel.visibility = if (searchView.isIconified) View.VISIBLE else View.GONE
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // clear() disposes the subscription but leaves the bag reusable for the next
        // onViewCreated.
        disposeBag.clear()
    }

    /**
     * Yields the newest query last accepted, or "" if searchStrings holds no value yet.
     */
    private fun getOldSearchString(): String {
        return viewModel.input.searchStrings.value?.let { (_, new) -> new } ?: ""
    }

    /**
     * Keeps a subcategory only if none of its symptoms has an issue, it is not hidden and not
     * archived. For example, subcategories A (symptom with an issue), B (hidden), C (archived) and
     * D reduce to D, and a category left empty is dropped.
     */
    internal fun updateAdapter() {
        val symptoms = categoriesWithIssues.issues.map { it.vehicleSymptomId }
        val categories = categoriesWithIssues.categories
            .map { cat ->
                cat.copy(
                    subcategories = cat.subcategories
                        .filter { it.vehicleSymptoms.none { vs -> vs.id in symptoms } }
                        .filter { it.id !in hiddenSubcategories }
                        .filter { !it.archived }
                )
            }
            .filter { it.subcategories.isNotEmpty() }

        emptyTextView.visibility = if (categories.isEmpty()) View.VISIBLE else View.GONE
        errorList.visibility = if (categories.isEmpty()) View.GONE else View.VISIBLE

        // Read from the old adapter before replacing it, so the expansion state survives the
        // rebuild.
        val currentlyExpandedGroups = if (::adapter.isInitialized) adapter.getExpandedGroupIds() else emptyList()
        // The click handler searches the unfiltered categories for the subcategory's symptom ids
        // and picks the first issue using one of them, otherwise it requests a new issue for
        // subcatId.
        adapter = CategoryAdapter(categories, onItemClicked = { subcatId ->
            val symptomIds = categoriesWithIssues.categories
                .flatMap { it.subcategories }
                .filter { it.id == subcatId }
                .flatMap { it.vehicleSymptoms }
                .map { it.id }
            val issue = categoriesWithIssues.issues.firstOrNull { it.vehicleSymptomId in symptomIds }
            if (issue != null)
                viewModel.input.issueSelection.accept(RepairViewModel.IssueSelection.ExistingIssue(issue))
            else
                viewModel.input.issueSelection.accept(RepairViewModel.IssueSelection.NewIssue(subcatId))
        })
        errorList.adapter = adapter
        // Runs only once searchStrings has a value; until then the empty text and container
        // visibility keep their layout values. A pair ("br", "bra") expands all groups, while
        // ("bra", "bra") or ("br", "") restores the saved ones.
        viewModel.input.searchStrings.value?.let { (old, new) ->
            if (new.isNotEmpty() && new != old) {
                adapter.expandAllGroups()
            } else {
                adapter.expandGroups(currentlyExpandedGroups)
            }
            emptyTextView.text =
                if (new.isNotEmpty())
                    getString(R.string.error_list_search_not_found)
                else
                    getString(R.string.error_list_empty)
            // Kept visible while a query is active, even with no results, so the query can still
            // be edited or cleared.
            searchViewContainer.visibility =
                if (categories.isNotEmpty() || new.isNotEmpty())
                    View.VISIBLE
                else
                    View.GONE
        }
    }

    /**
     * Drag directions are 0 and only left swipes are enabled.
     */
    inner class SwipeCallback : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
        private val paint = Paint()

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            // A null result skips the dialog. After saving, the row is hidden locally and redrawn
            // before addIssue is sent, so it vanishes at once; dismissing rebinds the row so it
            // slides back into place.
            val subcat = adapter.getSubcategory(viewHolder.adapterPosition)
            if (subcat != null) {
                (activity as? RepairActivity)?.displayReportDialog(
                    subcategory = subcat,
                    saveAction = { symptomId, spareParts ->
                        hiddenSubcategories.add(subcat.id)
                        updateAdapter()
                        viewModel.input.addIssue.accept(RepairViewModel.AddIssueContext(symptomId, subcat.name, spareParts))
                    },
                    dismissAction = {
                        adapter.notifyItemChanged(viewHolder.adapterPosition)
                    }
                )
            }
        }

        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean = false

        override fun getSwipeDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
            // Category headers report no swipe directions, so only subcategory rows can be swiped.
            if (viewHolder is CategoryAdapter.CategoryViewHolder) return 0

            return super.getSwipeDirs(recyclerView, viewHolder)
        }

        override fun onChildDraw(
            c: Canvas,
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            dX: Float,
            dY: Float,
            actionState: Int,
            isCurrentlyActive: Boolean
        ) {
            // super is never called, so the row is moved here by setting its translation directly.
            if (viewHolder !is CategoryAdapter.SubcategoryViewHolder) return

            viewHolder.itemView.translationX = dX
            viewHolder.itemView.translationY = dY

            // The rectangle uses the row's layout bounds, not its translated position, so the
            // colour fills the row's original slot behind the sliding view.
            paint.color = requireContext().color(R.color.tierYellow60)
            val background = Rect(
                viewHolder.itemView.left,
                viewHolder.itemView.top,
                viewHolder.itemView.right,
                viewHolder.itemView.bottom
            )
            c.drawRect(background, paint)

            val icon =
                VectorDrawableCompat.create(resources, R.drawable.ic_add_24dp, null)
            val dp24 = requireContext().dpToPx(24f).toInt()
            // Gives a 24dp square icon, vertically centred, whose right edge sits 12dp inside the
            // row. At density 2, dp24 is 48, spanning right-72 to right-24 and centerY-24 to
            // centerY+24.
            val iconBounds = Rect(
                background.right - dp24 * 3 / 2,
                background.centerY() - dp24 / 2,
                background.right - dp24 / 2,
                background.centerY() + dp24 / 2
            )
            icon?.bounds = iconBounds
            icon?.setTint(ContextCompat.getColor(requireContext(), R.color.tierDarkBlue100))
            icon?.draw(c)
        }

        override fun getSwipeThreshold(viewHolder: RecyclerView.ViewHolder): Float {
            // The row counts as swiped once it moves 30% of its width.
            return 0.3f
        }

        override fun getSwipeEscapeVelocity(defaultValue: Float): Float {
            // A fling at one tenth of the default escape velocity is enough to trigger the swipe.
            return defaultValue * 0.1f
        }
    }
}
