/*
 * Fits the shared maintenance check view model to the third moped manual check. Both the item list
 * taken from a Maintenance and the test for when those items are finished come from
 * MaintenanceUseCase, and everything else is left to BaseMaintenanceCheckViewModel.
 */
package app.tier.shelter2.ui.vehicledetails.maintenance.moped

import app.tier.shelter2.model.Maintenance
import app.tier.shelter2.model.MaintenanceProcess
import app.tier.shelter2.ui.vehicledetails.maintenance.base.BaseMaintenanceCheckViewModel
import app.tier.shelter2.usecase.MaintenanceUseCase
import app.tier.shelter2.utils.crashtracker.CrashTracker

class MopedManualCheck3FragmentViewModel(
    private val useCase: MaintenanceUseCase,
    crashTracker: CrashTracker
) : BaseMaintenanceCheckViewModel(useCase, crashTracker) {

    override fun getMaintenanceChecks(maintenance: Maintenance): List<MaintenanceProcess> = useCase.getManualCheck3Items(maintenance)

    override fun isMaintenanceCheckComplete(checks: List<MaintenanceProcess>): Boolean = useCase.isManualCheck3Finished(checks)
}
