/*
 * Builds the navigation actions that leave the maintenance summary screen. Only the action to the
 * repair activity is defined in this class. The root actions pass their arguments unchanged to
 * ScooterMaintenanceGraphDirections, so callers reach both kinds of destination through this one
 * object. The private constructor leaves the companion object as the only entry point.
 */
package app.tier.shelter2.ui.vehicledetails.maintenance

import android.os.Bundle
import android.os.Parcelable

import androidx.navigation.NavDirections

import app.tier.shelter2.R
import app.tier.shelter2.ScooterMaintenanceGraphDirections
import app.tier.shelter2.model.Vehicle

import java.io.Serializable

class SummaryMainFragmentDirections private constructor() {
  private data class ActionToRepairActivity(val vehicle: Vehicle) : NavDirections {
    override val arguments: Bundle get() {
      val result = Bundle()
        // The vehicle goes under the key "vehicle" as a Parcelable if Vehicle implements that
        // interface, and as a Serializable otherwise. Parcelable is checked first, so a type
        // implementing both is stored as Parcelable. A type implementing neither fails only when
        // arguments is read, not when the action is created.
        if (Parcelable::class.java.isAssignableFrom(Vehicle::class.java)) {
          result.putParcelable("vehicle", this.vehicle as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(Vehicle::class.java)) {
          result.putSerializable("vehicle", this.vehicle as Serializable)
        } else {
          throw UnsupportedOperationException(Vehicle::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
      return result
    }

    /**
     * Navigation looks up the destination by this id and passes it the bundle built above.
     */
    override val actionId: Int get() = R.id.action_to_RepairActivity
  }

  companion object {
    fun actionToRepairActivity(vehicle: Vehicle): NavDirections = ActionToRepairActivity(vehicle)

    fun rootActionToWelcomeFragment(vehicle: Vehicle): NavDirections =
        ScooterMaintenanceGraphDirections.rootActionToWelcomeFragment(vehicle)

    fun rootActionToFunctionalCheckFragment(vehicleId: String): NavDirections =
        ScooterMaintenanceGraphDirections.rootActionToFunctionalCheckFragment(vehicleId)

    fun rootActionToManualCheckFragment(vehicleId: String): NavDirections =
        ScooterMaintenanceGraphDirections.rootActionToManualCheckFragment(vehicleId)

    fun rootActionToTestDriveFragment(vehicleId: String): NavDirections =
        ScooterMaintenanceGraphDirections.rootActionToTestDriveFragment(vehicleId)

    /**
     * openedFromHistory defaults to false, the same value SummaryMainFragmentArgs uses when the
     * key is absent, so omitting it here or in the bundle has the same effect.
     */
    fun rootActionToSummaryMainFragment(
      openedFromHistory: Boolean = false,
      vehicleId: String,
      maintenanceId: Int
    ): NavDirections = ScooterMaintenanceGraphDirections.rootActionToSummaryMainFragment(
        openedFromHistory, vehicleId, maintenanceId)
  }
}
