/*
 * Decides which moped maintenance step to resume at for a vehicle. getCurrentMaintenanceCheckStep
 * returns WELCOME unless the vehicle's maintenance state is IN_PROGRESS. In that case
 * getLastVisitedCheck takes the first value from the getMaintenance stream and asks
 * MaintenanceUseCase which check is still incomplete.
 */
package app.tier.shelter2.ui.vehicledetails.maintenance.moped

import app.tier.shelter2.model.MaintenanceState
import app.tier.shelter2.model.Vehicle
import app.tier.shelter2.ui.vehicledetails.maintenance.base.BaseMaintenanceActivityViewModel
import app.tier.shelter2.usecase.MaintenanceUseCase
import io.reactivex.Single

class MopedMaintenanceActivityViewModel(
    private val useCase: MaintenanceUseCase
) : BaseMaintenanceActivityViewModel(useCase) {
    /**
     * Check current maintenance state and find the last visited check (or first one)
     */
    fun getCurrentMaintenanceCheckStep(vehicle: Vehicle):
        Single<MopedMaintenanceActivity.MaintenanceCheckStep> {
            return when (vehicle.maintenance) {
                MaintenanceState.IN_PROGRESS -> getLastVisitedCheck(vehicle.vehicleId)
                else -> Single.just(MopedMaintenanceActivity.MaintenanceCheckStep.WELCOME)
            }
        }

    private fun getLastVisitedCheck(vehicleId: String):
        Single<MopedMaintenanceActivity.MaintenanceCheckStep> =
        getMaintenance(vehicleId).firstOrError().map {
            // The first incomplete check wins. For example, with the functional check complete and
            // manual checks 1 and 3 incomplete, the result is MANUAL_CHECK1. When all four checks
            // are complete, the result is SUMMARY.
            when {
                // Important: the order does matter!
                useCase.isFunctionalCheckIncomplete(it) ->
                    MopedMaintenanceActivity.MaintenanceCheckStep.FUNCTIONAL_CHECK
                useCase.isManualCheck1Incomplete(it) ->
                    MopedMaintenanceActivity.MaintenanceCheckStep.MANUAL_CHECK1
                useCase.isManualCheck2Incomplete(it) ->
                    MopedMaintenanceActivity.MaintenanceCheckStep.MANUAL_CHECK2
                useCase.isManualCheck3Incomplete(it) ->
                    MopedMaintenanceActivity.MaintenanceCheckStep.MANUAL_CHECK3
                else -> MopedMaintenanceActivity.MaintenanceCheckStep.SUMMARY
            }
        }
}
