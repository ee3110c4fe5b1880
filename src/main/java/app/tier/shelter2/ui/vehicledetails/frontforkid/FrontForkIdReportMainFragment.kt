/*
 * Shows a two-tab screen for reporting a front fork ID by pairing a TabLayout with a ViewPager
 * whose pages come from a fragment state pager adapter. The navigation arguments give the vehicle
 * code to both pages and the optional front fork ID only to the manual-input page. The injected
 * view model is not used in this class.
 */
package app.tier.shelter2.ui.vehicledetails.frontforkid

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.navigation.fragment.navArgs
import androidx.viewpager.widget.ViewPager
import app.tier.shelter2.R
import app.tier.shelter2.ui.base.BaseFragment
import app.tier.shelter2.utils.color
import com.google.android.material.tabs.TabLayout
import org.koin.android.ext.android.inject

class FrontForkIdReportMainFragment : BaseFragment() {
    override val viewModel: FrontForkIdReportMainFragmentViewModel by inject()
    private val args: FrontForkIdReportMainFragmentArgs by navArgs()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_front_fork_id_report_main, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val tabLayout = view.findViewById<TabLayout>(R.id.tabLayout)
        val viewPager = view.findViewById<ViewPager>(R.id.viewPager)
        // Tab titles come from the adapter's getPageTitle once createViewPager installs the
        // adapter, because the TabLayout follows adapter changes on the pager it is bound to.
        tabLayout.setupWithViewPager(viewPager)
        tabLayout.setBackgroundColor(requireContext().color(R.color.tierGreen100))
        // Unselected tabs use the tierGreen30 text colour and the selected tab uses white.
        tabLayout.setTabTextColors(
            requireContext().color(R.color.tierGreen30),
            requireContext().color(R.color.white)
        )
        createViewPager()
    }

    // Two tabs: scanner first, manual input second
    private fun createViewPager() =
        requireView().findViewById<ViewPager>(R.id.viewPager).apply {
            // The child fragment manager ties the page fragments to this fragment's lifecycle.
            // With this behavior only the visible page reaches RESUMED, so the scanner page is
            // resumed only while its tab is shown.
            adapter = object : FragmentStatePagerAdapter(childFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
                // Position 0 gives the scanner page. Every other position gives the input page,
                // and with a count of 2 that is only position 1.
                override fun getItem(position: Int): Fragment = when (position) {
                    0 -> FrontForkIdReportScannerFragment().apply {
                        arguments = bundleOf(
                            "vehicleCode" to args.vehicleCode
                        )
                    }
                    else -> FrontForkIdReportInputFragment().apply {
                        arguments = bundleOf(
                            "vehicleCode" to args.vehicleCode,
                            "frontForkId" to args.frontForkId
                        )
                    }
                }

                override fun getPageTitle(position: Int) = when (position) {
                    0 -> getString(R.string.front_fork_id_report_tab_scanner)
                    else -> getString(R.string.front_fork_id_report_tab_input)
                }

                // This count must match the branches in getItem and getPageTitle, which treat
                // every position above 0 as the input tab.
                override fun getCount(): Int = 2
            }
        }
}
