/*
 * Supplies the manual-check-1 rules to the base maintenance check view model: which items come
 * from a Maintenance, and when the list counts as finished. Both answers are delegated to the use
 * case.
 */
package app.tier.shelter2.ui.vehicledetails.maintenance.scooter

import app.tier.shelter2.model.Maintenance
import app.tier.shelter2.model.MaintenanceProcess
import app.tier.shelter2.ui.vehicledetails.maintenance.base.BaseMaintenanceCheckViewModel
import app.tier.shelter2.usecase.MaintenanceUseCase
import app.tier.shelter2.utils.crashtracker.CrashTracker

    class ScooterManualCheckFragmentViewModel(
        private val useCase: MaintenanceUseCase,
        crashTracker: CrashTracker
    ) : BaseMaintenanceCheckViewModel(useCase, crashTracker) {

        /**
         * The same use case instance is also handed to the base class constructor.
         */
        override fun getMaintenanceChecks(maintenance: Maintenance): List<MaintenanceProcess> {
            return useCase.getManualCheck1Items(maintenance)
        }

        override fun isMaintenanceCheckComplete(checks: List<MaintenanceProcess>): Boolean {
            return useCase.isManualCheck1Finished(checks)
        }
    }
