/*
 * Builds the navigation actions that can leave this fragment, each as a NavDirections holding an
 * action id and an argument Bundle. The summary action is built here by a private data class. The
 * root actions only forward to MopedMaintenanceGraphDirections with the same parameters.
 */
package app.tier.shelter2.ui.vehicledetails.maintenance.moped

import android.os.Bundle

import androidx.navigation.NavDirections

import app.tier.shelter2.MopedMaintenanceGraphDirections
import app.tier.shelter2.R
import app.tier.shelter2.model.Vehicle

class MopedManualCheck3FragmentDirections private constructor() {
  private data class ActionToSummaryMainFragment(
    val openedFromHistory: Boolean = false,
    val vehicleId: String,
    val maintenanceId: Int
  ) : NavDirections {
    override val actionId: Int get() = R.id.action_to_SummaryMainFragment

    /**
     * A new Bundle is built on each read. For vehicleId "v1" and maintenanceId 5, it holds
     * openedFromHistory false, "v1" and 5 under these three keys, which the summary destination
     * must read by the same names.
     */
    override val arguments: Bundle get() {
      val __result = Bundle()
      __result.putBoolean("openedFromHistory", this.openedFromHistory)
      __result.putString("vehicleId", this.vehicleId)
      __result.putInt("maintenanceId", this.maintenanceId)
      return __result
    }
  }

  companion object {
    /**
     * openedFromHistory defaults to false, so callers such as the check fragment pass only
     * vehicleId and maintenanceId.
     */
    fun actionToSummaryMainFragment(
      openedFromHistory: Boolean = false,
      vehicleId: String,
      maintenanceId: Int
    ): NavDirections =
        ActionToSummaryMainFragment(openedFromHistory, vehicleId, maintenanceId)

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

    fun rootActionToSummaryMainFragment(
      openedFromHistory: Boolean = false,
      vehicleId: String,
      maintenanceId: Int
    ): NavDirections =
        MopedMaintenanceGraphDirections.rootActionToSummaryMainFragment(openedFromHistory,
        vehicleId, maintenanceId)
  }
}
