/*
 * Builds the navigation actions that can leave the welcome screen. Only the functional-check
 * action is built locally: a private data class pairs its action id with a Bundle holding the
 * vehicle id. Every root action forwards to ScooterMaintenanceGraphDirections with the same
 * parameters. The constructor is private, so callers reach all actions through the companion.
 */
package app.tier.shelter2.ui.vehicledetails.maintenance.scooter

import android.os.Bundle
import androidx.navigation.NavDirections
import app.tier.shelter2.R
import app.tier.shelter2.ScooterMaintenanceGraphDirections
import app.tier.shelter2.model.Vehicle

class ScooterWelcomeFragmentDirections private constructor() {
    /**
     * As a data class, two instances with the same vehicleId compare equal.
     */
    private data class ActionToFunctionalCheckFragment(
        val vehicleId: String
    ) : NavDirections {
        override val actionId: Int get() = R.id.action_to_functionalCheckFragment

        /**
         * A getter, so each read builds a new Bundle from vehicleId.
         */
        override val arguments: Bundle get() {
            val result = Bundle()
            result.putString("vehicleId", this.vehicleId)
            return result
        }
    }

    companion object {
        /**
         * The fragment calls this with the id emitted by the view model's beginMaintenance output.
         */
        fun actionToFunctionalCheckFragment(vehicleId: String): NavDirections = ActionToFunctionalCheckFragment(vehicleId)

        fun rootActionToWelcomeFragment(vehicle: Vehicle): NavDirections =
                ScooterMaintenanceGraphDirections.rootActionToWelcomeFragment(vehicle)

        fun rootActionToFunctionalCheckFragment(vehicleId: String): NavDirections =
                ScooterMaintenanceGraphDirections.rootActionToFunctionalCheckFragment(vehicleId)

        fun rootActionToManualCheckFragment(vehicleId: String): NavDirections =
                ScooterMaintenanceGraphDirections.rootActionToManualCheckFragment(vehicleId)

        fun rootActionToTestDriveFragment(vehicleId: String): NavDirections =
                ScooterMaintenanceGraphDirections.rootActionToTestDriveFragment(vehicleId)

        /**
         * openedFromHistory defaults to false. Calls that pass only vehicleId and maintenanceId by
         * name therefore open the summary as a fresh, non-history entry.
         */
        fun rootActionToSummaryMainFragment(
            openedFromHistory: Boolean = false,
            vehicleId: String,
            maintenanceId: Int
        ): NavDirections =
                ScooterMaintenanceGraphDirections.rootActionToSummaryMainFragment(
                    openedFromHistory,
                    vehicleId,
                    maintenanceId
        )
    }
}
