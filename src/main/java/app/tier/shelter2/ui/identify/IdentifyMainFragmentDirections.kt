package app.tier.shelter2.ui.identify

import androidx.navigation.NavDirections
import app.tier.shelter2.model.Vehicle
import app.tier.shelter2.ui.myfleet.MyFleetMainFragmentDirections

/**
 * The identify and my-fleet destinations share the main graph's action_to_vehicleDetailsActivity,
 * with the same arguments, so its directions are built the same way.
 */
class IdentifyMainFragmentDirections private constructor() {
  companion object {
    fun actionToVehicleDetailsActivity(vehicle: Vehicle, allowVehicleInteractions: Boolean = true): NavDirections =
        MyFleetMainFragmentDirections.actionToVehicleDetailsActivity(vehicle, allowVehicleInteractions)
  }
}
