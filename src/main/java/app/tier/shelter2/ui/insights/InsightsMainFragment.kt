/*
 * Hosts the insights screen, a ViewPager with a my-warehouse tab and a leaderboard tab, and owns
 * the Koin scope that holds their shared InsightsMainFragmentViewModel. The scope is created or
 * fetched by a fixed ID and qualifier when the fragment is constructed. The tab fragments look it
 * up with the same pair, so all three use one view model instance. The scope stays open until
 * onDestroy closes it.
 */
package app.tier.shelter2.ui.insights

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import app.tier.shelter2.R
import app.tier.shelter2.ui.base.BaseFragment
import app.tier.shelter2.utils.color
import com.google.android.material.tabs.TabLayout
import org.koin.android.ext.android.getKoin
import org.koin.core.qualifier.named

class InsightsMainFragment : BaseFragment() {

    companion object {
        const val INSIGHTS_SCOPE_ID = "InsightsMainFragment"
        const val INSIGHTS_SCOPE_QUALIFIER = "insightsScope"
    }

    private val insightsScope =
        getKoin().getOrCreateScope(INSIGHTS_SCOPE_ID, named(INSIGHTS_SCOPE_QUALIFIER))

    override val viewModel: InsightsMainFragmentViewModel by lazy {
        insightsScope.get<InsightsMainFragmentViewModel>()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_insights_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The tabs take their titles from the pager adapter's getPageTitle.
        requireView().findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(requireView().findViewById(R.id.viewPager))
        requireView().findViewById<TabLayout>(R.id.tabLayout).setBackgroundColor(requireContext().color(R.color.tierGreen100))
        requireView().findViewById<TabLayout>(R.id.tabLayout).setTabTextColors(
            requireContext().color(R.color.tierGreen30),
            requireContext().color(R.color.white)
        )

        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page is resumed. The
        // leaderboard tab therefore subscribes only while it is shown and clears its subscriptions
        // when the user moves to another tab.
        requireView().findViewById<ViewPager>(R.id.viewPager).adapter = object : FragmentStatePagerAdapter(childFragmentManager, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getItem(position: Int): Fragment {
                // Position 0 is my warehouse. Any other position is the leaderboard, and with a
                // count of 2 that is only position 1.
                return if (position == 0) InsightsMyWarehouseFragment() else InsightsLeaderboardFragment()
            }

            override fun getPageTitle(position: Int): CharSequence? {
                return if (position == 0) getString(R.string.insights_tab_my_warehouse) else getString(R.string.insights_tab_leaderboard)
            }

            override fun getCount(): Int {
                return 2
            }
        }
    }

    override fun onResume() {
        super.onResume()
        (activity as? AppCompatActivity)?.supportActionBar?.setTitle(R.string.insights_title)
    }

    override fun onDestroy() {
        // Closing the scope releases the view model shared with the tabs. A later getOrCreateScope
        // with the same ID builds a new one. A view recreated from the back stack keeps it.
        insightsScope.close()
        super.onDestroy()
    }


}
