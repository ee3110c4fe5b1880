/*
 * Builds the my-fleet screen: a tabbed ViewPager with one list page per pipeline state, a sort
 * button that opens a bottom sheet, and a search field in the options menu. User actions go into
 * the view model's input relays (currentPipelineState, sorting, filtering). The view model's
 * output streams drive the sort button's label, icon and visibility, the progress overlay, and
 * navigation to vehicle details. Those subscriptions are made in onResume and disposed on pause.
 * The view model comes from a Koin scope that opens when the fragment is constructed and closes in
 * onDestroy.
 */
package app.tier.shelter2.ui.myfleet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import app.tier.shelter2.R
import app.tier.shelter2.model.FLEET_INSIGHTS_SORT_CRITERIA_DEFAULT_VALUE
import app.tier.shelter2.model.FleetInsightsSortCriteria
import app.tier.shelter2.ui.base.BaseFragment
import app.tier.shelter2.utils.color
import app.tier.shelter2.utils.navigateTo
import app.tier.shelter2.utils.onPageSelected

import com.google.android.material.tabs.TabLayout

import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.Locale

import kotlin.LazyThreadSafetyMode

import org.koin.android.ext.android.getKoin
import org.koin.core.qualifier.named

class MyFleetMainFragment : BaseFragment() {

    companion object {
        const val MYFLEET_SCOPE_ID = "MyFleetMainFragment"
        const val MYFLEET_SCOPE_QUALIFIER = "myFleetScope"
    }

    /**
     * The scope id is fixed, so there is one scope for this screen at a time, and onDestroy
     * closes it.
     */
    private val myFleetScope = getKoin().getOrCreateScope(MYFLEET_SCOPE_ID, named(MYFLEET_SCOPE_QUALIFIER))

    /**
     * The view model is resolved on first access. This relies on myFleetScope being declared above
     * it, so the scope already exists when the lazy block runs. The lazy delegate keeps one
     * instance for the life of this fragment.
     */
    override val viewModel: MyFleetMainFragmentViewModel by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        myFleetScope.get<MyFleetMainFragmentViewModel>()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_myfleet_main, container, false)
    }

    /**
     * Lifecycle
     */

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setHasOptionsMenu(true)

        // The tabs take their titles from the adapter's getPageTitle, and that adapter is only
        // attached later in initViewPager.
        requireView().findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(requireView().findViewById(R.id.viewPager))

        requireView().findViewById<TabLayout>(R.id.tabLayout)
            .setBackgroundColor(requireContext().color(R.color.tierGreen100))

        requireView().findViewById<TabLayout>(R.id.tabLayout)
            .setTabTextColors(requireContext().color(R.color.tierGreen30), requireContext().color(R.color.white))

        initViewPager()

        requireView().findViewById<Button>(R.id.sortButton).setOnClickListener {
            showSortBottomSheet()
        }
    }

    private fun initViewPager() {
        // The tab count follows the PipelineState enum. Adding or removing a state changes the
        // number of pages, and the titles in getPageTitle must then be kept in step by position.
        val tabsCount = MyFleetListFragment.PipelineState.values().size

        // With three states the limit is 2, so every page stays attached and switching tabs does
        // not rebuild the lists. BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT still resumes only the
        // visible page.
        requireView().findViewById<ViewPager>(R.id.viewPager).offscreenPageLimit = tabsCount - 1

        requireView().findViewById<ViewPager>(R.id.viewPager).adapter = object : FragmentStatePagerAdapter(
            childFragmentManager, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
        ) {
            override fun getCount() = tabsCount

            // Each page receives the enum value at its own index under "pipeline_state". getCount
            // keeps position inside the enum's bounds.
            override fun getItem(position: Int) = MyFleetListFragment().apply {
                arguments = bundleOf(
                    "pipeline_state" to MyFleetListFragment.PipelineState.values()[position]
                )
            }

            // Titles depend on enum order: index 0 is registered and 1 is in repair. Any index of
            // 2 or more falls to ready to deploy.
            override fun getPageTitle(position: Int) = when (position) {
                0 -> getString(R.string.myfleet_tab_registered)
                1 -> getString(R.string.myfleet_tab_in_repair)
                else -> getString(R.string.myfleet_tab_ready_to_deploy)
            }
        }

        // The selected tab's enum value is pushed to the view model, so the shared outputs reflect
        // the visible pipeline.
        requireView().findViewById<ViewPager>(R.id.viewPager).onPageSelected { position ->
            viewModel.input.currentPipelineState.accept(MyFleetListFragment.PipelineState.values()[position])
        }
    }

    private fun showSortBottomSheet() {
        // If sorting has no value yet, the criteria is passed to the sheet as null and the
        // direction defaults to ascending.
        val sortCriteria = viewModel.output.sorting.value?.first
        val sortAscending = viewModel.output.sorting.value?.second ?: true
        MyFleetSortBottomSheetFragment().apply {
            arguments = bundleOf(
                "sortCriteria" to sortCriteria,
                "sortAscending" to sortAscending
            )
            // The callback is set before show. The sheet hands back the clicked row's view, which
            // sortBottomSheetOnItemClicked routes by id.
            onItemClicked = { view -> sortBottomSheetOnItemClicked(view) }
        }.also { sortBottomSheetFragment ->
            sortBottomSheetFragment.show(
                childFragmentManager,
                "myfleet_sort_bottom_sheet_fragment"
            )
        }
    }

    private fun sortBottomSheetOnItemClicked(view: View) {
        // Clicks on any view other than the two sort rows are ignored.
        when (view.id) {
            R.id.sortByTimeContainer -> updateSorting(FleetInsightsSortCriteria.SORT_BY_TIME)
            R.id.sortByNameContainer -> updateSorting(FleetInsightsSortCriteria.SORT_BY_NAME)
        }
    }

    /**
     * Worked cases: from (SORT_BY_TIME, ascending), tapping time gives (SORT_BY_TIME, descending),
     * while tapping name gives (SORT_BY_NAME, ascending) and keeps the current direction. With no
     * value yet, the default criteria and ascending are assumed, so the first tap on the default
     * criteria turns it descending.
     */
    private fun updateSorting(criteriaToBeSet: FleetInsightsSortCriteria) {
        val currentSortCriteria =
            (viewModel.output.sorting.value?.first
                ?: FLEET_INSIGHTS_SORT_CRITERIA_DEFAULT_VALUE)
        val currentSortAscending =
            viewModel.output.sorting.value?.second ?: true

        val sortAscending =
        // If the current Sort Criteria is the same criteria previously selected and the sort
        // order is already ascending, the new sort order will be descending, and viceversa
            if (criteriaToBeSet == currentSortCriteria) {
                !currentSortAscending
            } else {
                currentSortAscending
            }
        viewModel.input.sorting.accept(Pair(criteriaToBeSet, sortAscending))
    }

    override fun onResume() {
        super.onResume()

        (activity as? AppCompatActivity)?.supportActionBar?.setTitle(R.string.myfleet_title)

        // Each subscription here is made again on every resume and released on pause, so they
        // never stack up across resume cycles.
        viewModel.output.sorting.subscribe { updateSortButtonAppearance(it) }.disposeOnPause()

        viewModel.output.shouldDisplaySortButton.subscribe { shouldBeVisible ->
            requireView().findViewById<View>(R.id.sortButton).visibility =
                // Avoid using View.GONE due to performance reasons (when displaying the list below the sort button)
                if (shouldBeVisible) {
                    View.VISIBLE
                } else {
                    View.INVISIBLE
                }
        }.disposeOnPause()

        // Every vehicle emission opens its details screen, so one emission results in one
        // navigation while the fragment is resumed.
        viewModel.output.vehicle.subscribe { vehicle ->
            navigateTo(
                MyFleetMainFragmentDirections.actionToVehicleDetailsActivity(vehicle, false)
            )
        }.disposeOnPause()

        // display progress bar when loading
        viewModel.output.loading.observeOn(AndroidSchedulers.mainThread()).subscribe { loading ->
            requireView().findViewById<View>(R.id.progressLayout).visibility = if (loading) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }.disposeOnPause()
    }

    private fun updateSortButtonAppearance(sortPreferences: Pair<FleetInsightsSortCriteria, Boolean>) {
        val sortCriteria = sortPreferences.first
        val sortOrderAscending = sortPreferences.second
        // As an expression, this when must cover every FleetInsightsSortCriteria value, so adding
        // a criterion fails to compile until it gets a label here.
        requireView().findViewById<Button>(R.id.sortButton).text = when (sortCriteria) {
            FleetInsightsSortCriteria.SORT_BY_TIME -> getSortButtonLabel(R.string.myfleet_sort_vehicles_by_time)
            FleetInsightsSortCriteria.SORT_BY_NAME -> getSortButtonLabel(R.string.myfleet_sort_vehicles_by_name)
        }

        // Only the end drawable is set: the collapse icon marks ascending and the expand-more icon
        // marks descending.
        requireView().findViewById<Button>(R.id.sortButton).setCompoundDrawablesWithIntrinsicBounds(
            0, 0, if (sortOrderAscending) R.drawable.ic_collapse_blue_24dp else R.drawable.ic_expand_more_blue_24dp, 0
        )
    }

    private fun getSortButtonLabel(criteriaStringResId: Int): String {
        // For example, resource texts "Sort by" and "Time" produce "Sort by time". The criteria
        // text is lowercased in the device locale.
        return "${getString(R.string.myfleet_sort_by)} ${getString(criteriaStringResId).lowercase(Locale.getDefault())}"
    }

    override fun onDestroy() {
        // Closed before super so the instances in this scope are released with the fragment. A
        // later getOrCreateScope with the same id builds a fresh scope.
        myFleetScope.close()
        super.onDestroy()
    }

    /**
     * Option menu
     */

    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater)

        // Clearing first drops any items already in the menu, so menu_main is not added on top of
        // them.
        menu.clear()
        menuInflater.inflate(R.menu.menu_main, menu)
        initSearchView(menu)
    }

    private fun initSearchView(menu: Menu) {
        val searchViewItem = menu.findItem(R.id.action_search)
        (searchViewItem.actionView as SearchView?)?.run {
            // An unbounded maximum width lets the expanded search view take the full toolbar
            // width.
            maxWidth = Integer.MAX_VALUE
            queryHint = getString(R.string.myfleet_search_hint)
            setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String?): Boolean {
                    // A null query is sent as an empty string, so the filtering relay only ever
                    // gets non-null text.
                    viewModel.input.filtering.accept(query ?: "")
                    return false
                }

                override fun onQueryTextChange(newText: String?): Boolean {
                    // Every keystroke updates the filter, not just submission. Returning false
                    // leaves the SearchView's default handling in place.
                    viewModel.input.filtering.accept(newText ?: "")
                    return false
                }
            })
        }
    }
}
