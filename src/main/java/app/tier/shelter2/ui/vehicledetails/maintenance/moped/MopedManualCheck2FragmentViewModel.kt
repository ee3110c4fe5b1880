/*
 * Supplies this step's hooks to the shared base maintenance check view model: which items of a
 * Maintenance belong to the second manual check, and when they count as finished. Each method
 * passes straight to MaintenanceUseCase. validateMeasure is public so the fragment can hand it to
 * the adapter.
 */
package app.tier.shelter2.ui.vehicledetails.maintenance.moped

import app.tier.shelter2.model.Maintenance
import app.tier.shelter2.model.MaintenanceProcess
import app.tier.shelter2.ui.vehicledetails.maintenance.base.BaseMaintenanceCheckViewModel
import app.tier.shelter2.usecase.MaintenanceUseCase
import app.tier.shelter2.utils.crashtracker.CrashTracker

class MopedManualCheck2FragmentViewModel(
        private val useCase: MaintenanceUseCase,
        crashTracker: CrashTracker
) : BaseMaintenanceCheckViewModel(useCase, crashTracker) {
    override fun getMaintenanceChecks(maintenance: Maintenance): List<MaintenanceProcess> {
        return useCase.getManualCheck2Items(maintenance)
    }

    override fun isMaintenanceCheckComplete(checks: List<MaintenanceProcess>): Boolean {
        return useCase.isManualCheck2Finished(checks)
    }

    fun validateMeasure(process: MaintenanceProcess, newMeasure: Double): Boolean {
        return useCase.validateMeasuredValue(process, newMeasure)
    }
}
