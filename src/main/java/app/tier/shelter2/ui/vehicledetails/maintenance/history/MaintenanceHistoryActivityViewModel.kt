/*
 * Reuses the base maintenance view model unchanged, giving the history screen its own injectable
 * type.
 */
package app.tier.shelter2.ui.vehicledetails.maintenance.history

import app.tier.shelter2.ui.vehicledetails.maintenance.base.BaseMaintenanceActivityViewModel
import app.tier.shelter2.usecase.MaintenanceUseCase

class MaintenanceHistoryActivityViewModel(useCase: MaintenanceUseCase) : BaseMaintenanceActivityViewModel(useCase)
