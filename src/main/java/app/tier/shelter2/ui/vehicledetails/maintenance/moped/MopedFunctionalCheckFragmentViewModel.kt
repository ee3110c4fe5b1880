/*
 * Specialises the shared maintenance check view model for the functional check step. Both hooks
 * delegate to MaintenanceUseCase: one picks which checks of a maintenance belong to this step, the
 * other decides when they count as finished.
 */
package app.tier.shelter2.ui.vehicledetails.maintenance.moped

import app.tier.shelter2.model.Maintenance
import app.tier.shelter2.model.MaintenanceProcess
import app.tier.shelter2.ui.vehicledetails.maintenance.base.BaseMaintenanceCheckViewModel
import app.tier.shelter2.usecase.MaintenanceUseCase
import app.tier.shelter2.utils.crashtracker.CrashTracker

class MopedFunctionalCheckFragmentViewModel(private val useCase: MaintenanceUseCase, crashTracker: CrashTracker) : BaseMaintenanceCheckViewModel(useCase, crashTracker) {
    override fun isMaintenanceCheckComplete(checks: List<MaintenanceProcess>) = useCase.isFunctionalCheckFinished(checks)
    override fun getMaintenanceChecks(maintenance: Maintenance) = useCase.getFunctionalChecks(maintenance)
}
