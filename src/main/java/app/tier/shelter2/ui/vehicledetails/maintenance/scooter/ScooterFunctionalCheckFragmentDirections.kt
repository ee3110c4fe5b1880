/*
 * Builds the navigation actions that lead away from the scooter functional-check screen. It has
 * one local action to the manual check, which carries the vehicle id in a Bundle. The other
 * factories hand off to the graph-wide root actions in ScooterMaintenanceGraphDirections. The
 * private constructor leaves the companion factories as the only way in.
 */
package app.tier.shelter2.ui.vehicledetails.maintenance.scooter

import android.os.Bundle
import androidx.navigation.NavDirections
import app.tier.shelter2.R
import app.tier.shelter2.ScooterMaintenanceGraphDirections
import app.tier.shelter2.model.Vehicle

class ScooterFunctionalCheckFragmentDirections private constructor() {
    /**
     * Being a data class, two actions with the same vehicleId compare equal.
     */
    private data class ActionToManualCheckFragment(val vehicleId: String) :
            NavDirections {
        override val actionId: Int get() = R.id.action_to_manualCheckFragment

        /**
         * Each read builds a fresh Bundle that holds only the vehicle id, under the key
         * "vehicleId".
         */
        override val arguments: Bundle get() {
            val result = Bundle()
            result.putString("vehicleId", this.vehicleId)
            return result
        }
    }

    companion object {
        fun actionToManualCheckFragment(vehicleId: String): NavDirections =
                ActionToManualCheckFragment(vehicleId)

        fun rootActionToWelcomeFragment(vehicle: Vehicle):
                NavDirections = ScooterMaintenanceGraphDirections.rootActionToWelcomeFragment(vehicle)

        fun rootActionToFunctionalCheckFragment(vehicleId: String):
                NavDirections = ScooterMaintenanceGraphDirections.rootActionToFunctionalCheckFragment(vehicleId)

        fun rootActionToManualCheckFragment(vehicleId: String):
                NavDirections = ScooterMaintenanceGraphDirections.rootActionToManualCheckFragment(vehicleId)

        fun rootActionToTestDriveFragment(vehicleId: String):
                NavDirections = ScooterMaintenanceGraphDirections.rootActionToTestDriveFragment(vehicleId)

        /**
         * openedFromHistory comes first and has a default, so a caller that skips it must pass
         * vehicleId and maintenanceId by name.
         */
        fun rootActionToSummaryMainFragment(
            openedFromHistory: Boolean = false,
            vehicleId: String,
            maintenanceId: Int
        ):
                NavDirections = ScooterMaintenanceGraphDirections.rootActionToSummaryMainFragment(openedFromHistory, vehicleId, maintenanceId)
    }
}
