/*
 * Decides where a scooter maintenance should resume. A vehicle that is not in progress starts at
 * the welcome step. For one in progress, the first maintenance value from the base class's
 * getMaintenance stream is taken. The first check that MaintenanceUseCase reports as incomplete
 * wins, and if none are incomplete the result is the summary.
 */
package app.tier.shelter2.ui.vehicledetails.maintenance.scooter

import app.tier.shelter2.model.MaintenanceState
import app.tier.shelter2.model.Vehicle
import app.tier.shelter2.ui.vehicledetails.maintenance.base.BaseMaintenanceActivityViewModel
import app.tier.shelter2.usecase.MaintenanceUseCase
import io.reactivex.Single

class ScooterMaintenanceActivityViewModel(
        private val useCase: MaintenanceUseCase
) : BaseMaintenanceActivityViewModel(useCase) {

    /**
     * Only IN_PROGRESS looks up a stored maintenance. Every other state returns WELCOME at once,
     * without a lookup.
     */
    fun getCurrentMaintenanceCheckStep(
            vehicle: Vehicle
    ): Single<ScooterMaintenanceActivity.MaintenanceCheckStep> =
            when (vehicle.maintenance) {
                MaintenanceState.IN_PROGRESS -> getLastVisitedCheck(vehicle.vehicleId)
                else -> Single.just(ScooterMaintenanceActivity.MaintenanceCheckStep.WELCOME)
            }

    /**
     * firstOrError uses only the first emitted maintenance. If the stream completes without one,
     * the Single fails with NoSuchElementException.
     */
    private fun getLastVisitedCheck(vehicleId: String): Single<ScooterMaintenanceActivity.MaintenanceCheckStep> =
            getMaintenance(vehicleId)
                    .firstOrError()
                    .map {
                        // The checks are tested in flow order and the first incomplete one is
                        // returned. For example, if the functional check is done but both manual
                        // check 1 and the test drive are incomplete, the result is MANUAL_CHECK.
                        when {
                            // Important: the order below does matter!
                            useCase.isFunctionalCheckIncomplete(it) ->
                                ScooterMaintenanceActivity.MaintenanceCheckStep.FUNCTIONAL_CHECK

                            useCase.isManualCheck1Incomplete(it) ->
                                ScooterMaintenanceActivity.MaintenanceCheckStep.MANUAL_CHECK

                            useCase.isTestDriveIncomplete(it) ->
                                ScooterMaintenanceActivity.MaintenanceCheckStep.TEST_DRIVE

                            else ->
                                ScooterMaintenanceActivity.MaintenanceCheckStep.SUMMARY
                        }
                    }
}
