/*
 * Supplies the NavDirections used to leave the my-fleet screen. One local action carries a vehicle
 * and an interaction flag into the vehicle details activity, and the global actions return
 * whatever MainGraphDirections builds for the same destinations. Nothing is stored, and each call
 * creates a fresh directions object.
 */
package app.tier.shelter2.ui.myfleet

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import app.tier.shelter2.MainGraphDirections
import app.tier.shelter2.R
import app.tier.shelter2.model.Vehicle
import java.io.Serializable

/**
 * The private constructor leaves the companion functions as the only entry point.
 */
class MyFleetMainFragmentDirections private constructor() {
  companion object {
    public fun actionToVehicleDetailsActivity(vehicle: Vehicle, allowVehicleInteractions: Boolean =
        true): NavDirections = ActionToVehicleDetailsActivity(vehicle, allowVehicleInteractions)

    public fun actionGlobalIdentifyMainFragment(): NavDirections =
        MainGraphDirections.actionGlobalIdentifyMainFragment()

    public fun actionGlobalInsightsMainFragment(): NavDirections =
        MainGraphDirections.actionGlobalInsightsMainFragment()

    public fun actionGlobalMyFleetMainFragment(): NavDirections =
        MainGraphDirections.actionGlobalMyFleetMainFragment()

    public fun actionGlobalAccessControlPagerFragment(): NavDirections =
        MainGraphDirections.actionGlobalAccessControlPagerFragment()

    public fun actionGlobalOutfleetingFragment(): NavDirections =
        MainGraphDirections.actionGlobalOutfleetingFragment()

    /**
     * The default of -1 is passed through unchanged to MainGraphDirections.
     */
    public fun actionGlobalUserDetailActivity(mechanicId: Int = -1): NavDirections =
        MainGraphDirections.actionGlobalUserDetailActivity(mechanicId)

    public fun actionGlobalSplashActivity(): NavDirections =
        MainGraphDirections.actionGlobalSplashActivity()
  }

  private data class ActionToVehicleDetailsActivity(
    public val vehicle: Vehicle,
    public val allowVehicleInteractions: Boolean = true
  ) : NavDirections {
    public override val actionId: Int get() = R.id.action_to_vehicleDetailsActivity

    /**
     * Builds a new Bundle on every read. The branch is picked from the declared Vehicle class, not
     * from the instance, and Parcelable wins when both interfaces apply. If neither applies,
     * reading arguments throws.
     */
    public override val arguments: Bundle get() {
      val result = Bundle()
      if (Parcelable::class.java.isAssignableFrom(Vehicle::class.java)) {
        result.putParcelable("vehicle", this.vehicle as Parcelable)
      } else if (Serializable::class.java.isAssignableFrom(Vehicle::class.java)) {
        result.putSerializable("vehicle", this.vehicle as Serializable)
      } else {
        throw UnsupportedOperationException(Vehicle::class.java.name +
            " must implement Parcelable or Serializable or must be an Enum.")
      }
      // The flag is always written, so it is true unless a caller passes false.
      result.putBoolean("allowVehicleInteractions", this.allowVehicleInteractions)
      return result
    }
  }
}
