/*
 * Builds the navigation actions that leave this screen; the private constructor and companion-only
 * members mean it is never instantiated. Root actions forward unchanged to
 * MopedMaintenanceGraphDirections. Only the move to the third manual check is defined here, as a
 * private NavDirections carrying the vehicle id.
 */
package app.tier.shelter2.ui.vehicledetails.maintenance.moped

import android.os.Bundle

import androidx.navigation.NavDirections

import app.tier.shelter2.MopedMaintenanceGraphDirections
import app.tier.shelter2.R
import app.tier.shelter2.model.Vehicle

class MopedManualCheck2FragmentDirections private constructor() {
  companion object{
    fun rootActionToWelcomeFragment(vehicle: Vehicle) = MopedMaintenanceGraphDirections.rootActionToWelcomeFragment(vehicle)

    fun rootActionToFunctionalCheckFragment(vehicleId: String) = MopedMaintenanceGraphDirections.rootActionToFunctionalCheckFragment(vehicleId)

    fun rootActionToManualCheck1Fragment(vehicleId: String) = MopedMaintenanceGraphDirections.rootActionToManualCheck1Fragment(vehicleId)

    fun rootActionToManualCheck2Fragment(vehicleId: String) = MopedMaintenanceGraphDirections.rootActionToManualCheck2Fragment(vehicleId)

    fun rootActionToManualCheck3Fragment(vehicleId: String) = MopedMaintenanceGraphDirections.rootActionToManualCheck3Fragment(vehicleId)

    /**
     * openedFromHistory comes first but defaults to false, so a caller that omits it must pass
     * vehicleId and maintenanceId by name.
     */
    fun rootActionToSummaryMainFragment(
        openedFromHistory: Boolean = false,
        vehicleId: String,
        maintenanceId: Int
    ) =
            MopedMaintenanceGraphDirections.rootActionToSummaryMainFragment(openedFromHistory,
                    vehicleId, maintenanceId)

    fun actionToManualCheck3Fragment(vehicleId: String): NavDirections =
            ActionToManualCheck3Fragment(vehicleId)
  }

  /**
   * As a data class, two instances with the same vehicle id are equal. Each read of arguments
   * builds a fresh Bundle with the key vehicleId.
   */
  private data class ActionToManualCheck3Fragment(
    val vehicleId: String
  ) : NavDirections {
    override val arguments: Bundle get() {
      val __result = Bundle()
      __result.putString("vehicleId", this.vehicleId)
      return __result
    }

    override val actionId: Int get() = R.id.action_to_ManualCheck3Fragment
  }
}
