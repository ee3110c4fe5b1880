/*
 * Provides the navigation actions available from the repair activity, each passing its arguments
 * unchanged to the matching root action of ScooterMaintenanceGraphDirections. The private
 * constructor means only the companion functions are used.
 */
package app.tier.shelter2.ui.repair

import androidx.navigation.NavDirections
import app.tier.shelter2.ScooterMaintenanceGraphDirections
import app.tier.shelter2.model.Vehicle

class RepairActivityDirections private constructor() {
  companion object {
    fun rootActionToWelcomeFragment(vehicle: Vehicle): NavDirections =
        ScooterMaintenanceGraphDirections.rootActionToWelcomeFragment(vehicle)

    fun rootActionToFunctionalCheckFragment(vehicleId: String): NavDirections =
        ScooterMaintenanceGraphDirections.rootActionToFunctionalCheckFragment(vehicleId)

    fun rootActionToManualCheckFragment(vehicleId: String): NavDirections =
        ScooterMaintenanceGraphDirections.rootActionToManualCheckFragment(vehicleId)

    fun rootActionToTestDriveFragment(vehicleId: String): NavDirections =
        ScooterMaintenanceGraphDirections.rootActionToTestDriveFragment(vehicleId)

    /**
     * openedFromHistory defaults to false, so callers who omit it must pass vehicleId and
     * maintenanceId as named arguments.
     */
    fun rootActionToSummaryMainFragment(
      openedFromHistory: Boolean = false,
      vehicleId: String,
      maintenanceId: Int
    ): NavDirections = ScooterMaintenanceGraphDirections.rootActionToSummaryMainFragment(openedFromHistory,
        vehicleId, maintenanceId)
  }
}
