/*
 * Drives the vehicle details screen from its view model. On creation it builds a three-page tab
 * pager, then feeds the navigation arguments into the view model's inputs. On each resume it turns
 * the buttons' clicks into inputs and binds every output either to a view property or to launching
 * another activity. All of those subscriptions go through disposeOnPause, so each resume binds
 * afresh and none of them runs while the screen is paused. Maintenance screens are started for a
 * result, and onActivityResult can turn an error result into a message from the view model.
 */
package app.tier.shelter2.ui.vehicledetails

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.navigation.fragment.navArgs
import androidx.viewpager.widget.ViewPager
import app.tier.shelter2.R
import app.tier.shelter2.model.MaintenanceState
import app.tier.shelter2.ui.base.BaseFragment
import app.tier.shelter2.ui.component.TierButton
import app.tier.shelter2.ui.component.WorkOrderBanner
import app.tier.shelter2.ui.repair.RepairActivity
import app.tier.shelter2.ui.vehicledetails.maintenance.ScheduledMaintenanceType
import app.tier.shelter2.ui.vehicledetails.maintenance.base.BaseMaintenanceActivity
import app.tier.shelter2.ui.vehicledetails.maintenance.history.MaintenanceHistoryActivity
import app.tier.shelter2.ui.vehicledetails.maintenance.moped.MopedMaintenanceActivity
import app.tier.shelter2.ui.vehicledetails.maintenance.scooter.ScooterMaintenanceActivity
import app.tier.shelter2.ui.vehicledetails.workorder.WorkOrderActivity
import app.tier.shelter2.utils.showErrorSnackbar
import app.tier.shelter2.utils.showSnackbar
import app.tier.shelter2.utils.trigger
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.jakewharton.rxbinding3.view.clicks
import io.reactivex.android.schedulers.AndroidSchedulers
import org.koin.android.ext.android.getKoin
import org.koin.core.qualifier.named

/**
 * Start screen of VehicleDetailsActivity: the Info, Analysis and History tabs, which share this
 * screen's view model through the "VehicleDetailsMainFragment" scope, and the actions on the vehicle
 * (deploy, repair, scheduled maintenance, work orders).
 */
class VehicleDetailsMainFragment : BaseFragment() {

    companion object {
        /**
         * Request code for the scooter and moped maintenance screens; onActivityResult acts only
         * on results carrying this code.
         */
        private const val REQUEST_MAINTENANCE = 1
    }

    /**
     * Carries the vehicle and the allowVehicleInteractions flag that the navigation action passed
     * to this destination.
     */
    private val args: VehicleDetailsMainFragmentArgs by navArgs()

    /**
     * Created when the fragment is constructed. Because the scope id is fixed, getOrCreateScope
     * hands back an already open scope of that id instead of a second one.
     */
    private val vehicleDetailsScope = getKoin().getOrCreateScope("VehicleDetailsMainFragment", named("vehicleDetails"))

    /**
     * Resolved from the scope on first access, which is in onViewCreated, and the same instance is
     * kept for the rest of this fragment's life.
     */
    override val viewModel: VehicleDetailsMainFragmentViewModel by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        vehicleDetailsScope.get<VehicleDetailsMainFragmentViewModel>()
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_vehicle_details_main, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val viewPager = view.findViewById<ViewPager>(R.id.viewPager)
        // setupWithViewPager reads the tab labels from the adapter's getPageTitle, so titles and
        // pages must stay in the same order.
        view.findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(viewPager)
        // All three tabs are kept resumed, as they render what the view model emits while they are
        // subscribed.
        viewPager.offscreenPageLimit = 2
        // FragmentStatePagerAdapter is deprecated in AndroidX. It is given the child fragment
        // manager, so the tab fragments belong to this fragment rather than to the activity.
        @Suppress("DEPRECATION")
        viewPager.adapter = object : FragmentStatePagerAdapter(childFragmentManager) {
            // Creates a new fragment on every call. Position 2 falls into the else branch, which
            // is the only other position getCount allows.
            override fun getItem(position: Int): Fragment = when (position) {
                0 -> VehicleDetailsInfoFragment()
                1 -> VehicleDetailsAnalysisFragment()
                else -> VehicleDetailsHistoryFragment()
            }

            // Uses the same position order as getItem: 0 is info, 1 is analysis, and anything else
            // is history.
            override fun getPageTitle(position: Int): CharSequence = getString(
                when (position) {
                    0 -> R.string.vehicle_details_tab_info
                    1 -> R.string.vehicle_details_tab_analysis
                    else -> R.string.vehicle_details_tab_history
                }
            )

            // Must agree with both when blocks above; raising it without adding a branch would
            // show a second history tab.
            override fun getCount() = 3
        }

        // allowVehicleInteractions goes first: the view model renders a vehicle only once it knows
        // whether interactions are allowed.
        viewModel.input.allowVehicleInteractions.accept(args.allowVehicleInteractions)
        viewModel.input.vehicle.accept(args.vehicle)
        // Sent only when savedInstanceState is null, that is on the fragment's first creation. A
        // rotation or a restore from saved state therefore does not send the vehicle to autoUnlock
        // again.
        if (savedInstanceState == null) viewModel.input.autoUnlock.accept(args.vehicle)
    }

    override fun onResume() {
        super.onResume()
        // The views are looked up on every resume, since every binding below is rebuilt each time.
        val view = requireView()
        val deployButton = view.findViewById<TierButton>(R.id.deployButton)
        val repairButton = view.findViewById<View>(R.id.repairButton)
        val maintenanceBanner = view.findViewById<TextView>(R.id.maintenanceBanner)
        val workOrderContainer = view.findViewById<LinearLayout>(R.id.workOrderContainer)

        // Each click only fires a trigger on the view model; the view model decides what follows,
        // for example showRepairScreen after a repair tap.
        deployButton.clicks().subscribe { viewModel.input.deployTapped.trigger() }.disposeOnPause()
        repairButton.clicks().subscribe { viewModel.input.repairTapped.trigger() }.disposeOnPause()
        maintenanceBanner.clicks().subscribe { viewModel.input.maintenanceTapped.trigger() }.disposeOnPause()

        // Every output is observed on the main thread, because the subscribers change views or
        // start activities.
        with(viewModel.output) {
            shouldDisplayActionContainer.observeOn(AndroidSchedulers.mainThread())
                .subscribe { view.findViewById<View>(R.id.actionContainer).isVisible = it }.disposeOnPause()
            shouldDisplayDeploy.observeOn(AndroidSchedulers.mainThread())
                .subscribe { deployButton.isVisible = it }.disposeOnPause()
            shouldEnableDeploy.observeOn(AndroidSchedulers.mainThread())
                .subscribe { deployButton.isEnabled = it }.disposeOnPause()
            shouldDisplayRepair.observeOn(AndroidSchedulers.mainThread())
                .subscribe { repairButton.isVisible = it }.disposeOnPause()
            buttonLoading.observeOn(AndroidSchedulers.mainThread())
                .subscribe { deployButton.isLoading = it == VehicleDetailsMainFragmentViewModel.LoadType.Deploy }.disposeOnPause()
            shouldDisplayMaintenanceBanner.observeOn(AndroidSchedulers.mainThread())
                .subscribe { maintenanceBanner.isVisible = it }.disposeOnPause()
            maintenanceState.observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // IN_PROGRESS shows the in-progress text; every other maintenance state shows
                    // the maintenance-required text.
                    maintenanceBanner.setText(
                        if (it == MaintenanceState.IN_PROGRESS) R.string.vehicle_details_maintenance_in_progress
                        else R.string.vehicle_details_maintenance_required
                    )
                }.disposeOnPause()
            shouldDisplayWorkOrderContainer.observeOn(AndroidSchedulers.mainThread())
                .subscribe { workOrderContainer.isVisible = it }.disposeOnPause()
            // Each emission clears the container first and then adds one banner per work order, so
            // two work orders give exactly two banners and never banners left over from earlier
            // emissions.
            workOrders.observeOn(AndroidSchedulers.mainThread())
                .subscribe { workOrderContext ->
                    workOrderContainer.removeAllViews()
                    workOrderContext.workOrders.forEach { workOrder ->
                        workOrderContainer.addView(WorkOrderBanner(requireContext()).apply {
                            setTitle(workOrder.title)
                            setDescription(workOrder.description)
                            setOnClickListener {
                                // Passes the work order's id together with the emission's vehicle
                                // id and code, so every banner of one emission opens with the same
                                // vehicle.
                                startActivity(Intent(requireContext(), WorkOrderActivity::class.java)
                                    .putExtra("workOrderId", workOrder.id)
                                    .putExtra("vehicleId", workOrderContext.vehicleId)
                                    .putExtra("vehicleCode", workOrderContext.vehicleCode))
                            }
                        })
                    }
                }.disposeOnPause()
            showRepairScreen.observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // The emitted vehicle goes into the "vehicle" extra of the repair screen.
                    startActivity(Intent(requireContext(), RepairActivity::class.java).putExtra("vehicle", it))
                }.disposeOnPause()
            // MOPED_MAINTENANCE opens the moped screen and every other type opens the scooter
            // screen. Both get the vehicle under ScooterMaintenanceActivity.EXTRA_VEHICLE.
            showMaintenanceActivity.observeOn(AndroidSchedulers.mainThread())
                .subscribe { (vehicle, type) ->
                    val activityClass = if (type == ScheduledMaintenanceType.MOPED_MAINTENANCE) MopedMaintenanceActivity::class.java
                    else ScooterMaintenanceActivity::class.java
                    // Started for a result so that a maintenance error can reach onActivityResult
                    // under REQUEST_MAINTENANCE.
                    startActivityForResult(
                        Intent(requireContext(), activityClass).putExtra(ScooterMaintenanceActivity.EXTRA_VEHICLE, vehicle),
                        REQUEST_MAINTENANCE
                    )
                }.disposeOnPause()
            showMaintenanceHistoryActivity.observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // Only the maintenance id of the emitted item is passed to the history screen.
                    startActivity(Intent(requireContext(), MaintenanceHistoryActivity::class.java)
                        .putExtra(MaintenanceHistoryActivity.EXTRA_MAINTENANCE_ID, it.maintenanceId))
                }.disposeOnPause()
            // Errors and plain messages both show as long snackbars on this fragment's root view.
            error.observeOn(AndroidSchedulers.mainThread())
                .subscribe { view.showErrorSnackbar(it, Snackbar.LENGTH_LONG) }.disposeOnPause()
            message.observeOn(AndroidSchedulers.mainThread())
                .subscribe { view.showSnackbar(it, Snackbar.LENGTH_LONG) }.disposeOnPause()
        }
    }

    /**
     * The vehicle reloads on every resume, so a completed maintenance shows without more work here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both the request code and the error result code must match; any other result, success
        // included, is ignored here.
        if (requestCode == REQUEST_MAINTENANCE && resultCode == BaseMaintenanceActivity.RESULT_MAINTENANCE_ERROR) {
            viewModel.displayErrorMessage()
        }
    }

    override fun onDestroyView() {
        // The scope is closed only after the superclass has run its own view teardown.
        super.onDestroyView()
        // Releases the view model shared with the tabs.
        vehicleDetailsScope.close()
    }
}
