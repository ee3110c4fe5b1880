/*
 * Builds the navigation actions reachable from the welcome screen. The single local action wraps a
 * vehicle id in a NavDirections whose bundle carries it under "vehicleId". Every root action is
 * passed straight through to MopedMaintenanceGraphDirections with its arguments unchanged.
 */
package app.tier.shelter2.ui.vehicledetails.maintenance.moped

import android.os.Bundle

import androidx.navigation.NavDirections

import app.tier.shelter2.R
import app.tier.shelter2.model.Vehicle

/**
 * The private constructor leaves the companion functions as the only way to obtain these
 * directions.
 */
class MopedWelcomeFragmentDirections private constructor() {
    /**
     * As a data class, two instances holding the same vehicleId compare equal.
     */
    private data class ActionToFunctionalCheckFragment(
        val vehicleId: String
    ) : NavDirections {
        override val actionId: Int get() = R.id.action_to_functionalCheckFragment

        /**
         * A new Bundle is built on every read of arguments, so changes to one returned bundle
         * never reach the next.
         */
        override val arguments: Bundle get() {
            val result = Bundle()
            result.putString("vehicleId", this.vehicleId)
            return result
        }
    }

    companion object {
        fun actionToFunctionalCheckFragment(vehicleId: String): NavDirections =
                ActionToFunctionalCheckFragment(vehicleId)

        fun rootActionToWelcomeFragment(vehicle: Vehicle):
                NavDirections =
            app.tier.shelter2.MopedMaintenanceGraphDirections.rootActionToWelcomeFragment(vehicle)

        fun rootActionToFunctionalCheckFragment(vehicleId: String):
                NavDirections =
            app.tier.shelter2.MopedMaintenanceGraphDirections.rootActionToFunctionalCheckFragment(vehicleId)

        fun rootActionToManualCheck1Fragment(vehicleId: String):
                NavDirections =
            app.tier.shelter2.MopedMaintenanceGraphDirections.rootActionToManualCheck1Fragment(vehicleId)

        fun rootActionToManualCheck2Fragment(vehicleId: String):
                NavDirections =
            app.tier.shelter2.MopedMaintenanceGraphDirections.rootActionToManualCheck2Fragment(vehicleId)

        fun rootActionToManualCheck3Fragment(vehicleId: String):
                NavDirections =
            app.tier.shelter2.MopedMaintenanceGraphDirections.rootActionToManualCheck3Fragment(vehicleId)

        /**
         * Because openedFromHistory comes first and has a default, a caller leaving it out must
         * pass vehicleId and maintenanceId by name.
         */
        fun rootActionToSummaryMainFragment(
            openedFromHistory: Boolean = false,
            vehicleId: String,
            maintenanceId: Int
        ): NavDirections =
            app.tier.shelter2.MopedMaintenanceGraphDirections.rootActionToSummaryMainFragment(openedFromHistory,
                    vehicleId, maintenanceId)
    }
}
