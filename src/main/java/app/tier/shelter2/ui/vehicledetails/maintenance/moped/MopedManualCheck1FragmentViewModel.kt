/*
 * Supplies the moped-specific parts of the shared check view model: which maintenance processes
 * make up manual check 1, and whether that step counts as finished. MaintenanceUseCase decides
 * both.
 */
package app.tier.shelter2.ui.vehicledetails.maintenance.moped

import app.tier.shelter2.model.Maintenance
import app.tier.shelter2.model.MaintenanceProcess
import app.tier.shelter2.ui.vehicledetails.maintenance.base.BaseMaintenanceCheckViewModel
import app.tier.shelter2.usecase.MaintenanceUseCase
import app.tier.shelter2.utils.crashtracker.CrashTracker

class MopedManualCheck1FragmentViewModel(
  private val useCase: MaintenanceUseCase,
  crashTracker: CrashTracker
) : BaseMaintenanceCheckViewModel(useCase, crashTracker) {

  override fun getMaintenanceChecks(maintenance: Maintenance): List<MaintenanceProcess> =
      useCase.getManualCheck1Items(maintenance)

  override fun isMaintenanceCheckComplete(checks: List<MaintenanceProcess>): Boolean =
      useCase.isManualCheck1Finished(checks)
}
