/*
 * Builds the navigation actions available from the first manual check screen. The only local
 * action is a private NavDirections that pairs the action id with a Bundle holding the vehicle id,
 * so callers reach it only through actionToManualCheck2Fragment. Every root action delegates to
 * MopedMaintenanceGraphDirections, which defines their ids and arguments.
 */
package app.tier.shelter2.ui.vehicledetails.maintenance.moped

import android.os.Bundle

import androidx.navigation.NavDirections

import app.tier.shelter2.MopedMaintenanceGraphDirections
import app.tier.shelter2.R
import app.tier.shelter2.model.Vehicle

/**
 * The private constructor allows no instances; all entry points live in the companion object.
 */
class MopedManualCheck1FragmentDirections private constructor() {
  private data class ActionToManualCheck2Fragment(
    val vehicleId: String
  ) : NavDirections {
    override val actionId: Int get() = R.id.action_to_ManualCheck2Fragment

    /**
     * A new Bundle is built on each read, so callers cannot change the stored arguments.
     */
    override val arguments: Bundle get() {
      val result = Bundle()
      result.putString("vehicleId", this.vehicleId)
      return result
    }
  }

  companion object {
    fun actionToManualCheck2Fragment(vehicleId: String): NavDirections =
        ActionToManualCheck2Fragment(vehicleId)

    fun rootActionToWelcomeFragment(vehicle: Vehicle): NavDirections =
        MopedMaintenanceGraphDirections.rootActionToWelcomeFragment(vehicle)

    fun rootActionToFunctionalCheckFragment(vehicleId: String): NavDirections =
        MopedMaintenanceGraphDirections.rootActionToFunctionalCheckFragment(vehicleId)

    fun rootActionToManualCheck1Fragment(vehicleId: String): NavDirections =
        MopedMaintenanceGraphDirections.rootActionToManualCheck1Fragment(vehicleId)

    fun rootActionToManualCheck2Fragment(vehicleId: String): NavDirections =
        MopedMaintenanceGraphDirections.rootActionToManualCheck2Fragment(vehicleId)

    fun rootActionToManualCheck3Fragment(vehicleId: String): NavDirections =
        MopedMaintenanceGraphDirections.rootActionToManualCheck3Fragment(vehicleId)

    /**
     * openedFromHistory defaults to false but comes first, so callers that omit it must name the
     * remaining arguments.
     */
    fun rootActionToSummaryMainFragment(
        openedFromHistory: Boolean = false,
        vehicleId: String,
        maintenanceId: Int
    ): NavDirections = MopedMaintenanceGraphDirections.rootActionToSummaryMainFragment(
        openedFromHistory,
        vehicleId,
        maintenanceId
    )
  }
}
