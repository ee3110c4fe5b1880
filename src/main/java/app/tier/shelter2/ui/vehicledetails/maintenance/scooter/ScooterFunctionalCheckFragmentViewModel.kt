/*
 * Plugs the scooter functional check into the shared check view model. The base class supplies the
 * flow. This subclass only answers two questions: which processes make up the check, and when the
 * check counts as finished. MaintenanceUseCase answers both.
 */
package app.tier.shelter2.ui.vehicledetails.maintenance.scooter

import app.tier.shelter2.model.Maintenance
import app.tier.shelter2.model.MaintenanceProcess
import app.tier.shelter2.ui.vehicledetails.maintenance.base.BaseMaintenanceCheckViewModel
import app.tier.shelter2.usecase.MaintenanceUseCase
import app.tier.shelter2.utils.crashtracker.CrashTracker

class ScooterFunctionalCheckFragmentViewModel(
        private val useCase: MaintenanceUseCase,
        crashTracker: CrashTracker
) : BaseMaintenanceCheckViewModel(useCase, crashTracker) {
    override fun getMaintenanceChecks(maintenance: Maintenance): List<MaintenanceProcess> =
            useCase.getFunctionalChecks(maintenance)

    /**
     * This receives the list that getMaintenanceChecks produced, not the whole Maintenance.
     */
    override fun isMaintenanceCheckComplete(checks: List<MaintenanceProcess>): Boolean =
            useCase.isFunctionalCheckFinished(checks)
}
