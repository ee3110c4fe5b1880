/*
 * Hosts two tabs in a ViewPager: current issues at page 0 and IssueListFragment at page 1. The
 * TabLayout takes its titles from the pager adapter and is given fixed colours. The fragment
 * shares RepairViewModel through the same Koin scope as the pages. Whenever categoriesWithIssues
 * emits an empty issue list, it switches the pager to page 1. The subscription is cleared in
 * onDestroyView.
 */
package app.tier.shelter2.ui.repair.issuelist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import app.tier.shelter2.R
import app.tier.shelter2.ui.repair.RepairViewModel
import app.tier.shelter2.utils.color
import com.google.android.material.tabs.TabLayout
import io.reactivex.disposables.CompositeDisposable
import org.koin.android.ext.android.getKoin
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

class IssueListMainFragment : Fragment() {
    private val repairScope: Scope = getKoin().getOrCreateScope("RepairActivity", named("repairScope"))
    private val viewModel: RepairViewModel by lazy {
        repairScope.get<RepairViewModel>()
    }
    private val disposableBag = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_repair_issue_list_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val tabLayout = view.findViewById<TabLayout>(R.id.menuTabLayout)
        val viewPager = view.findViewById<ViewPager>(R.id.pager)

        tabLayout.setupWithViewPager(viewPager)
        tabLayout.setBackgroundColor(view.context.color(R.color.tierGreen100))
        tabLayout.setTabTextColors(view.context.color(R.color.tierGreen30), view.context.color(R.color.white))

        // The pages are children of this fragment through childFragmentManager. With this
        // behaviour, only the visible page is moved to the resumed state.
        viewPager.adapter = object : FragmentStatePagerAdapter(childFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            // A new page fragment is created each time the adapter asks for one. Any position
            // other than 0 gives the list of available issues.
            override fun getItem(position: Int) = if (position == 0) CurrentIssuesListFragment() else IssueListFragment()

            override fun getPageTitle(position: Int): CharSequence? {
                return if (position == 0) getString(R.string.error_list_current) else getString(R.string.error_list_available)
            }

            // Must match the two cases in getItem and getPageTitle.
            override fun getCount() = 2
        }

        val disposable = viewModel.output.categoriesWithIssues
            .subscribe {
                // This only ever moves to page 1. A later non-empty emission leaves the current
                // page as it is.
                if (it.issues.isEmpty()) {
                    viewPager.currentItem = 1
                }
            }
        disposableBag.add(disposable)
    }

    override fun onDestroyView() {
        // The subscription is cleared before the view is torn down, so no emission touches the
        // pager after that.
        disposableBag.clear()

        super.onDestroyView()
    }

}
