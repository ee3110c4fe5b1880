/*
 * Gives the loading screen named navigation actions, each forwarding its arguments unchanged to
 * the matching ScooterMaintenanceGraphDirections global action. The class cannot be instantiated,
 * so all use goes through the companion functions.
 */
package app.tier.shelter2.ui.loading

import androidx.navigation.NavDirections

import app.tier.shelter2.ScooterMaintenanceGraphDirections
import app.tier.shelter2.model.Vehicle

class LoadingFragmentDirections private constructor() {
  companion object {
    /**
     * Only this action takes a whole Vehicle; the other actions take just the vehicle id.
     */
    fun rootActionToWelcomeFragment(vehicle: Vehicle): NavDirections =
        ScooterMaintenanceGraphDirections.rootActionToWelcomeFragment(vehicle)

    fun rootActionToFunctionalCheckFragment(vehicleId: String): NavDirections =
        ScooterMaintenanceGraphDirections.rootActionToFunctionalCheckFragment(vehicleId)

    fun rootActionToManualCheckFragment(vehicleId: String): NavDirections =
        ScooterMaintenanceGraphDirections.rootActionToManualCheckFragment(vehicleId)

    fun rootActionToTestDriveFragment(vehicleId: String): NavDirections =
        ScooterMaintenanceGraphDirections.rootActionToTestDriveFragment(vehicleId)

    /**
     * openedFromHistory defaults to false, so callers can pass vehicleId and maintenanceId by name
     * and leave it out.
     */
    fun rootActionToSummaryMainFragment(
      openedFromHistory: Boolean = false,
      vehicleId: String,
      maintenanceId: Int
    ): NavDirections =
        ScooterMaintenanceGraphDirections.rootActionToSummaryMainFragment(openedFromHistory,
        vehicleId, maintenanceId)
  }
}
