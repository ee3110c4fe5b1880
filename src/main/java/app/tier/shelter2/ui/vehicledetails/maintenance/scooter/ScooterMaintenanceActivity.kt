/*
 * Hosts the scooter maintenance navigation graph and resumes a maintenance at the right step. On
 * first creation it reads the Vehicle from the intent extras. It asks
 * ScooterMaintenanceActivityViewModel which step to open, then issues the navigations for that
 * step on the main thread. The subscription is disposed with the activity. If the step lookup
 * fails, the activity finishes with an error instead of showing a screen.
 */
package app.tier.shelter2.ui.vehicledetails.maintenance.scooter

import android.os.Bundle
import app.tier.shelter2.R
import app.tier.shelter2.ScooterMaintenanceGraphDirections
import app.tier.shelter2.model.Vehicle
import app.tier.shelter2.ui.vehicledetails.maintenance.base.BaseMaintenanceActivity
import app.tier.shelter2.utils.INVALID_MAINTENANCE_ID
import app.tier.shelter2.utils.navigateTo
import io.reactivex.android.schedulers.AndroidSchedulers
import org.koin.android.ext.android.inject

class ScooterMaintenanceActivity : BaseMaintenanceActivity() {
    override val viewModel: ScooterMaintenanceActivityViewModel by inject()

    /**
     * These are the steps in the order the flow runs. handleNavigation depends on that order when
     * it replays the checks before the resumed one.
     */
    enum class MaintenanceCheckStep {
        WELCOME,
        FUNCTIONAL_CHECK,
        MANUAL_CHECK,
        TEST_DRIVE,
        SUMMARY
    }

    companion object {
        /**
         * This is the intent extra key for the Parcelable Vehicle. onCreate requires it whenever
         * the intent has extras.
         */
        const val EXTRA_VEHICLE = "vehicle"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scooter_maintenance)

        // Without extras nothing is navigated. Extras that lack a vehicle throw through
        // requireNotNull. A recreated activity keeps its restored steps.
        intent?.extras?.takeIf { savedInstanceState == null }?.let { args ->
            val vehicle: Vehicle = requireNotNull(args.getParcelable(EXTRA_VEHICLE))
            handleNavigation(vehicle)
        }
    }

    /**
     * The returned Single may emit off the main thread. observeOn moves the handling to the main
     * thread before any navigation. Any error from the lookup, such as a maintenance stream that
     * ends empty, goes to the second lambda and finishes the activity.
     */
    private fun handleNavigation(vehicle: Vehicle) =
            viewModel.getCurrentMaintenanceCheckStep(vehicle)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ checkStep ->
                        val vehicleId = vehicle.vehicleId
                        // Every step after WELCOME replays the navigations to each earlier check
                        // in flow order and ends on the resumed one. For example, TEST_DRIVE
                        // issues functional check, then manual check, then test drive.
                        when (checkStep) {
                            // WELCOME is the only step that receives the whole Vehicle. Every
                            // later step gets just its vehicleId.
                            MaintenanceCheckStep.WELCOME -> {
                                navigateTo(
                                        ScooterMaintenanceGraphDirections
                                                .rootActionToWelcomeFragment(vehicle)
                                )
                            }
                            // Here the functional check is the target itself, so nothing comes
                            // before it.
                            MaintenanceCheckStep.FUNCTIONAL_CHECK -> {
                                navigateTo(
                                        ScooterMaintenanceGraphDirections
                                                .rootActionToFunctionalCheckFragment(vehicleId)
                                )
                            }
                            // The functional check is issued first, so the manual check opens on
                            // top of it.
                            MaintenanceCheckStep.MANUAL_CHECK -> {
                                navigateTo(
                                        ScooterMaintenanceGraphDirections
                                                .rootActionToFunctionalCheckFragment(vehicleId)
                                )
                                navigateTo(
                                        ScooterMaintenanceGraphDirections
                                                .rootActionToManualCheckFragment(vehicleId)
                                )
                            }
                            // The two earlier checks are navigated in order before the test drive.
                            MaintenanceCheckStep.TEST_DRIVE -> {
                                navigateTo(
                                        ScooterMaintenanceGraphDirections
                                                .rootActionToFunctionalCheckFragment(vehicleId)
                                )
                                navigateTo(
                                        ScooterMaintenanceGraphDirections
                                                .rootActionToManualCheckFragment(vehicleId)
                                )
                                navigateTo(
                                        ScooterMaintenanceGraphDirections
                                                .rootActionToTestDriveFragment(vehicleId)
                                )
                            }
                            // All three checks are navigated before the summary.
                            MaintenanceCheckStep.SUMMARY -> {
                                navigateTo(
                                        ScooterMaintenanceGraphDirections
                                                .rootActionToFunctionalCheckFragment(vehicleId)
                                )
                                navigateTo(
                                        ScooterMaintenanceGraphDirections
                                                .rootActionToManualCheckFragment(vehicleId)
                                )
                                navigateTo(
                                        ScooterMaintenanceGraphDirections
                                                .rootActionToTestDriveFragment(vehicleId)
                                )
                                // The view model returns SUMMARY only for a maintenance that is
                                // IN_PROGRESS. So this summary is opened with openedFromHistory
                                // false. It gets INVALID_MAINTENANCE_ID rather than the id of a
                                // stored maintenance.
                                navigateTo(
                                        ScooterMaintenanceGraphDirections
                                                .rootActionToSummaryMainFragment(
                                                        openedFromHistory = false,
                                                        vehicleId = vehicleId,
                                                        maintenanceId = INVALID_MAINTENANCE_ID
                                                )
                                )
                            }
                            else -> {
                                finishWithError()
                            }
                        }
                    },
                            { finishWithError() }
                    ).disposeOnDestroy()
}
