/*
 * Decides whether a vehicle may be deployed from its maintenance and work-order state plus the two
 * injected ID-update checks.
 */
package app.tier.shelter2.usecase

import app.tier.shelter2.model.MaintenanceState
import app.tier.shelter2.model.Vehicle

class VehicleDeployUseCase(
    private val frontForkIdUseCase: FrontForkIdUseCase,
    private val hardwareIdUseCase: HardwareIdUseCase
) {

    fun isDeployAvailable(vehicle: Vehicle): Boolean {
        val maintenanceNotRequired = vehicle.maintenance == MaintenanceState.NOT_REQUIRED
        // An empty work-order list counts as unblocked, because none is true when there are no
        // elements.
        val workOrdersUnblock = vehicle.workOrders.none { it.blockDeploy }
        val frontForkIdOk = !frontForkIdUseCase.isFrontForkIdUpdateNeeded(vehicle)
        val hardwareIdOk = !hardwareIdUseCase.isHardwareIdUpdateNeeded(vehicle)

        return maintenanceNotRequired && workOrdersUnblock && frontForkIdOk && hardwareIdOk
    }
}
