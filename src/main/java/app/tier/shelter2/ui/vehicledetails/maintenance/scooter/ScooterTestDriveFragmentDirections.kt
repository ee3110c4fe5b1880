/*
 * Builds the navigation actions available from the test-drive screen. The summary action is local,
 * and its arguments bundle is written under the keys openedFromHistory, vehicleId and
 * maintenanceId. Every root action is passed straight to the graph-level
 * ScooterMaintenanceGraphDirections with the same arguments. The private constructor means the
 * class is reached only through its companion functions.
 */
package app.tier.shelter2.ui.vehicledetails.maintenance.scooter

import android.os.Bundle
import androidx.navigation.NavDirections
import app.tier.shelter2.R
import app.tier.shelter2.ScooterMaintenanceGraphDirections
import app.tier.shelter2.model.Vehicle

class ScooterTestDriveFragmentDirections private constructor() {
  /**
   * Private so callers see only NavDirections, built through actionToSummaryMainFragment.
   */
  private data class ActionToSummaryMainFragment(
    val openedFromHistory: Boolean = false,
    val vehicleId: String,
    val maintenanceId: Int
  ) : NavDirections {
    override val actionId: Int get() = R.id.action_to_summaryMainFragment

    /**
     * A new Bundle is built on each read, and its keys must match the names the destination reads.
     * For example, (false, "v1", 3) gives openedFromHistory=false, vehicleId="v1" and
     * maintenanceId=3.
     */
    override val arguments: Bundle get() {
      val result = Bundle()
      result.putBoolean("openedFromHistory", this.openedFromHistory)
      result.putString("vehicleId", this.vehicleId)
      result.putInt("maintenanceId", this.maintenanceId)
      return result
    }
  }

  companion object {
    fun actionToSummaryMainFragment(
      openedFromHistory: Boolean = false,
      vehicleId: String,
      maintenanceId: Int
    ): NavDirections = ActionToSummaryMainFragment(openedFromHistory, vehicleId, maintenanceId)

    /**
     * Each root action returns the graph-level direction as is, so its action id and argument keys
     * are defined there.
     */
    fun rootActionToWelcomeFragment(vehicle: Vehicle): NavDirections =
        ScooterMaintenanceGraphDirections.rootActionToWelcomeFragment(vehicle)

    fun rootActionToFunctionalCheckFragment(vehicleId: String): NavDirections =
        ScooterMaintenanceGraphDirections.rootActionToFunctionalCheckFragment(vehicleId)

    fun rootActionToManualCheckFragment(vehicleId: String): NavDirections =
        ScooterMaintenanceGraphDirections.rootActionToManualCheckFragment(vehicleId)

    fun rootActionToTestDriveFragment(vehicleId: String): NavDirections =
        ScooterMaintenanceGraphDirections.rootActionToTestDriveFragment(vehicleId)

    fun rootActionToSummaryMainFragment(
      openedFromHistory: Boolean = false,
      vehicleId: String,
      maintenanceId: Int
    ): NavDirections =
        ScooterMaintenanceGraphDirections.rootActionToSummaryMainFragment(openedFromHistory,
        vehicleId, maintenanceId)
  }
}
