/*
 * Shows the summary of a maintenance as three tabbed lists, either for a past maintenance picked
 * by id or for a vehicle's current one, chosen by the navigation arguments. onViewCreated reads
 * the arguments, links the tabs to the pager and tells the view model whether interactions are
 * allowed. onResume subscribes to the view model's outputs and then sends the id or vehicle id as
 * input, so the subscriptions are in place before that input arrives. The outputs and the quit and
 * done clicks drive the host BaseMaintenanceActivity to finish, show its quit dialog or open
 * repair. A Koin scope created with the fragment holds the view model and is closed when the view
 * is destroyed.
 */
package app.tier.shelter2.ui.vehicledetails.maintenance

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.navigation.fragment.navArgs
import androidx.viewpager.widget.ViewPager
import app.tier.shelter2.R
import app.tier.shelter2.ui.base.BaseFragment
import app.tier.shelter2.ui.component.TierButton
import app.tier.shelter2.ui.vehicledetails.maintenance.base.BaseMaintenanceActivity
import app.tier.shelter2.utils.INVALID_MAINTENANCE_ID
import app.tier.shelter2.utils.color
import app.tier.shelter2.utils.navigateBack
import app.tier.shelter2.utils.navigateTo
import app.tier.shelter2.utils.showErrorSnackbar
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.jakewharton.rxbinding3.view.clicks
import io.reactivex.android.schedulers.AndroidSchedulers
import nl.dionsegijn.konfetti.KonfettiView
import nl.dionsegijn.konfetti.models.Size
import org.koin.android.ext.android.getKoin
import org.koin.core.qualifier.named

/**
 * Fragment that displays the summary of a maintenance.
 */
class SummaryMainFragment : BaseFragment() {

    /**
     * Id and qualifier for the Koin scope; because the id is fixed, getOrCreateScope hands back
     * the same open scope to any instance until it is closed.
     */
    companion object {
        const val MAINTENANCE_SUMMARY_SCOPE_ID = "SummaryMainFragment"
        const val MAINTENANCE_SUMMARY_SCOPE_QUALIFIER = "maintenanceSummaryScope"
    }

    /** Koin scope holding this fragment's view model. */
    private val summaryScope =
        getKoin().getOrCreateScope(MAINTENANCE_SUMMARY_SCOPE_ID, named(MAINTENANCE_SUMMARY_SCOPE_QUALIFIER))

    /**
     * Resolved lazily from summaryScope, so the same view model lives until the scope is closed in
     * onDestroyView.
     */
    override val viewModel: SummaryMainFragmentViewModel by summaryScope.inject()

    private val args: SummaryMainFragmentArgs by navArgs()
    /**
     * Only one of maintenanceId and vehicleId is set in onViewCreated, depending on
     * openedFromHistory; the other keeps its default.
     */
    private var maintenanceId: Int = 0
    private var openedFromHistory: Boolean = false
    private var vehicleId: String = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_maintenance_summary_main, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        openedFromHistory = args.openedFromHistory
        if (openedFromHistory) {
            maintenanceId = args.maintenanceId
            // An invalid history id, or an empty vehicle id below, closes the host activity.
            if (maintenanceId == INVALID_MAINTENANCE_ID) {
                activity?.finish()
            }
        } else {
            vehicleId = args.vehicleId
            if (vehicleId == "") {
                activity?.finish()
            }
        }
        (activity as? AppCompatActivity)?.supportActionBar?.setTitle(getString(R.string.scheduled_maintenance_summary_title))

        // Tab labels come from the pager adapter's getPageTitle.
        requireView().findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(requireView().findViewById(R.id.viewPager))
        requireView().findViewById<TabLayout>(R.id.tabLayout).setBackgroundColor(requireContext().color(R.color.tierGreen100))
        requireView().findViewById<TabLayout>(R.id.tabLayout).setTabTextColors(requireContext().color(R.color.tierGreen30), requireContext().color(R.color.white))
        initViewPager()

        viewModel.output.shouldDisplayActionButtons
            .subscribe { requireView().findViewById<View>(R.id.actionContainer).visibility = if (it) View.VISIBLE else View.GONE }
            .disposeOnDestroy()
        // Interactions are allowed only for a live maintenance, not one opened from history.
        viewModel.input.allowInteractions.accept(!openedFromHistory)
    }

    private fun initViewPager() {
        val tabCount = SummaryListFragment.ResolutionType.values().size
        // Keeps every page alive: with N resolution types the limit is N - 1, so three types give
        // a limit of 2 and all three lists stay built.
        requireView().findViewById<ViewPager>(R.id.viewPager).offscreenPageLimit = tabCount - 1
        requireView().findViewById<ViewPager>(R.id.viewPager).adapter = object : FragmentStatePagerAdapter(
            childFragmentManager,
            BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
        ) {
            override fun getCount(): Int = tabCount
            // Titles are matched by position: 0 is failed, 1 is repaired, and 2 or higher is
            // replaced. This order must follow ResolutionType's order, because getItem indexes
            // values() by the same position.
            override fun getPageTitle(position: Int): CharSequence? {
                return when (position) {
                    0 -> getString(R.string.scheduled_maintenance_summary_tab_failed)
                    1 -> getString(R.string.scheduled_maintenance_summary_tab_repaired)
                    else -> getString(R.string.scheduled_maintenance_summary_tab_replaced)
                }
            }

            override fun getItem(position: Int): Fragment =
                SummaryListFragment().apply {
                    // Hands the page its resolution type under the "resolutionType" key.
                    arguments = Bundle().apply {
                        putParcelable(
                            "resolutionType",
                            SummaryListFragment.ResolutionType.values()[position]
                        )
                    }
                }
        }
    }

    /**
     * Every subscription here is disposed on pause and made again on each resume.
     */
    override fun onResume() {
        super.onResume()

        requireView().findViewById<View>(R.id.quitButton)
            .clicks()
            .subscribe { (activity as? BaseMaintenanceActivity)?.showQuitDialog() }
            .disposeOnPause()

        requireView().findViewById<View>(R.id.doneButton)
            .clicks()
            .subscribe(viewModel.input.donePressed)
            .disposeOnPause()

        // Confetti is shown only for a true value; false is ignored.
        viewModel.output.shouldDisplayCelebration
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                if (it) {
                    showKonfetti()
                }
            }
            .disposeOnPause()

        // The emitted value is passed on as the argument of the repair activity action.
        viewModel.output.addToRepair
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { navigateTo(SummaryMainFragmentDirections.actionToRepairActivity(it)) }
            .disposeOnPause()

        viewModel.output.shouldEnableDoneButton
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { requireView().findViewById<TierButton>(R.id.doneButton).isEnabled = it }
            .disposeOnPause()

        viewModel.output.done
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { (activity as? BaseMaintenanceActivity)?.finishWithComplete() }
            .disposeOnPause()

        viewModel.output.error
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { (activity as? BaseMaintenanceActivity)?.finishWithError() }
            .disposeOnPause()

        viewModel.output.finishLoading
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { requireView().findViewById<TierButton>(R.id.doneButton).isLoading = it }
            .disposeOnPause()

        viewModel.output.finishError
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // The view may already be gone when the error arrives, so the snackbar is shown
                // only if it still exists.
                view?.let {
                    it.showErrorSnackbar(R.string.error_detail_generic_message, Snackbar.LENGTH_SHORT)
                }
            }
            .disposeOnPause()

        // Sent after all subscriptions above and sent again on every resume, so the outputs for
        // this input reach live subscribers.
        if (openedFromHistory) {
            viewModel.input.maintenanceId.accept(maintenanceId)
        } else {
            viewModel.input.vehicleId.accept(vehicleId)
        }
    }

    private fun showKonfetti() {
        requireView().findViewById<KonfettiView>(R.id.konfettiView).build()
            .addColors(
                requireContext().color(R.color.tierGreen100),
                requireContext().color(R.color.tierBlue100),
                requireContext().color(R.color.tierLightBlue100)
            )
            .setDirection(-60.0, 0.0)
            .setSpeed(0.5f, 4f)
            .addSizes(Size(4), Size(8), Size(12))
            .setFadeOutEnabled(true)
            .setTimeToLive(1500L)
            .setPosition(-50f, requireContext().resources.displayMetrics.widthPixels + 50f, -50f, -50f)
            .streamFor(240, 2000L)
    }

    /**
     * The toolbar home button closes the whole activity for a history view, and otherwise steps
     * back in the navigation graph.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            if (openedFromHistory) {
                (activity as? BaseMaintenanceActivity)?.finish()
            } else {
                navigateBack()
            }
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Returns true so the back press counts as handled, using the same split as the home button.
     */
    override fun onBackPressed(): Boolean {
        if (openedFromHistory) {
            (activity as? BaseMaintenanceActivity)?.finish()
        } else {
            navigateBack()
        }
        return true
    }

    /**
     * Closing the scope drops the view model, so the next view gets a new scope and a new view
     * model.
     */
    override fun onDestroyView() {
        summaryScope.close()
        super.onDestroyView()
    }
}
