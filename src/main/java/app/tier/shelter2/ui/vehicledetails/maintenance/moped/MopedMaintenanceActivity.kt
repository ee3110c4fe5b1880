/*
 * Opens the moped maintenance flow for a Vehicle passed in the launching intent and moves the
 * navigation graph to the check the user should resume at. onCreate reads the Vehicle and calls
 * handleNavigation. handleNavigation asks the injected view model for a MaintenanceCheckStep and,
 * on the main thread, replays the navigation actions for that step, pushing earlier check screens
 * before the target one. An error from the step lookup leads to finishWithError.
 */
package app.tier.shelter2.ui.vehicledetails.maintenance.moped

import android.os.Bundle
import app.tier.shelter2.MopedMaintenanceGraphDirections
import app.tier.shelter2.R
import app.tier.shelter2.model.Vehicle
import app.tier.shelter2.ui.vehicledetails.maintenance.base.BaseMaintenanceActivity
import app.tier.shelter2.utils.INVALID_MAINTENANCE_ID
import app.tier.shelter2.utils.navigateTo
import io.reactivex.android.schedulers.AndroidSchedulers
import org.koin.android.ext.android.inject

class MopedMaintenanceActivity : BaseMaintenanceActivity() {
    companion object {
        /**
         * Intent extra key under which callers put a Parcelable Vehicle. onCreate reads it only on
         * first creation, not after recreation.
         */
        const val EXTRA_VEHICLE = "vehicle"
    }

    /**
     * Koin's inject resolves this lazily, on first access in handleNavigation. Because it
     * overrides the base class property, base-class code reading viewModel gets this same
     * instance.
     */
    override val viewModel: MopedMaintenanceActivityViewModel by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_moped_maintenance)

        // With no extras at all nothing is shown; extras without a Vehicle make requireNotNull
        // throw IllegalArgumentException. A recreated activity keeps its restored steps.
        intent?.extras?.takeIf { savedInstanceState == null }?.let {
            handleNavigation(requireNotNull(it.getParcelable<Vehicle>(EXTRA_VEHICLE)))
        }
    }

    /**
     * Hands the step subscription to disposeOnDestroy and returns that call's Boolean result,
     * which onCreate ignores.
     */
    private fun handleNavigation(vehicle: Vehicle): Boolean =
        disposeOnDestroy(
            viewModel.getCurrentMaintenanceCheckStep(vehicle)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Read once for all destinations. Only the WELCOME destination receives the
                    // whole Vehicle; every check and the summary receive just the id.
                    val vehicleId = vehicle.vehicleId
                    // Navigate through every earlier step so the back stack leads back through them
                    when (it) {
                        // Reached when maintenance is not in progress, so there are no earlier
                        // checks to push.
                        MaintenanceCheckStep.WELCOME ->
                            navigateTo(
                                MopedMaintenanceGraphDirections
                                    .rootActionToWelcomeFragment(vehicle)
                            )

                        MaintenanceCheckStep.FUNCTIONAL_CHECK ->
                            navigateTo(
                                MopedMaintenanceGraphDirections
                                    .rootActionToFunctionalCheckFragment(vehicleId)
                            )

                        // For example, resuming at manual check 1 makes two navigations,
                        // functional check then manual check 1, so Back from manual check 1
                        // returns to the functional check.
                        MaintenanceCheckStep.MANUAL_CHECK1 -> {
                            navigateTo(
                                MopedMaintenanceGraphDirections
                                    .rootActionToFunctionalCheckFragment(vehicleId)
                            )
                            navigateTo(
                                MopedMaintenanceGraphDirections
                                    .rootActionToManualCheck1Fragment(vehicleId)
                            )
                        }

                        MaintenanceCheckStep.MANUAL_CHECK2 -> {
                            navigateTo(
                                MopedMaintenanceGraphDirections
                                    .rootActionToFunctionalCheckFragment(vehicleId)
                            )
                            navigateTo(
                                MopedMaintenanceGraphDirections
                                    .rootActionToManualCheck1Fragment(vehicleId)
                            )
                            navigateTo(
                                MopedMaintenanceGraphDirections
                                    .rootActionToManualCheck2Fragment(vehicleId)
                            )
                        }

                        MaintenanceCheckStep.MANUAL_CHECK3 -> {
                            navigateTo(
                                MopedMaintenanceGraphDirections
                                    .rootActionToFunctionalCheckFragment(vehicleId)
                            )
                            navigateTo(
                                MopedMaintenanceGraphDirections
                                    .rootActionToManualCheck1Fragment(vehicleId)
                            )
                            navigateTo(
                                MopedMaintenanceGraphDirections
                                    .rootActionToManualCheck2Fragment(vehicleId)
                            )
                            navigateTo(
                                MopedMaintenanceGraphDirections
                                    .rootActionToManualCheck3Fragment(vehicleId)
                            )
                        }

                        // Five navigations in flow order. The summary destination is called with
                        // false, the vehicle id and INVALID_MAINTENANCE_ID.
                        MaintenanceCheckStep.SUMMARY -> {
                            navigateTo(
                                MopedMaintenanceGraphDirections
                                    .rootActionToFunctionalCheckFragment(vehicleId)
                            )
                            navigateTo(
                                MopedMaintenanceGraphDirections
                                    .rootActionToManualCheck1Fragment(vehicleId)
                            )
                            navigateTo(
                                MopedMaintenanceGraphDirections
                                    .rootActionToManualCheck2Fragment(vehicleId)
                            )
                            navigateTo(
                                MopedMaintenanceGraphDirections
                                    .rootActionToManualCheck3Fragment(vehicleId)
                            )
                            navigateTo(
                                MopedMaintenanceGraphDirections
                                    .rootActionToSummaryMainFragment(
                                        false, vehicleId, INVALID_MAINTENANCE_ID
                                    )
                            )
                        }

                        else -> {
                            finishWithError()
                        }
                    }
                }, {
                    finishWithError()
                })
        )

    /**
     * The steps are declared in flow order. The view model picks one step, and handleNavigation
     * maps each step to its chain of navigation actions.
     */
    enum class MaintenanceCheckStep {
        WELCOME,
        FUNCTIONAL_CHECK,
        MANUAL_CHECK1,
        MANUAL_CHECK2,
        MANUAL_CHECK3,
        SUMMARY
    }
}
