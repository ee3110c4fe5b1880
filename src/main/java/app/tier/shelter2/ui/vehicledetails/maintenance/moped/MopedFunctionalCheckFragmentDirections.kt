/*
 * Supplies the navigation actions available from the functional check screen. The only local
 * action carries the vehicle id to the first manual check. The root actions forward unchanged to
 * MopedMaintenanceGraphDirections, so each screen of the moped graph can be reached with the same
 * id or vehicle. The private constructor leaves the companion functions as the only entry points.
 */
package app.tier.shelter2.ui.vehicledetails.maintenance.moped

import android.os.Bundle
import androidx.navigation.NavDirections
import app.tier.shelter2.MopedMaintenanceGraphDirections
import app.tier.shelter2.R
import app.tier.shelter2.model.Vehicle

class MopedFunctionalCheckFragmentDirections private constructor() {
    /**
     * Kept private, so callers see it only as the NavDirections returned by
     * actionToManualCheck1Fragment.
     */
    private data class ActionToManualCheck1Fragment(
        val vehicleId: String
    ) : NavDirections {
        override val actionId: Int get() = R.id.action_to_manualCheck1Fragment

        /**
         * A new Bundle is built on every read, holding the id under the key vehicleId.
         */
        override val arguments: Bundle get() {
            val result = Bundle()
            result.putString("vehicleId", this.vehicleId)
            return result
        }
    }

    companion object {
        fun actionToManualCheck1Fragment(vehicleId: String): NavDirections = ActionToManualCheck1Fragment(vehicleId)

        fun rootActionToWelcomeFragment(vehicle: Vehicle): NavDirections  =
                MopedMaintenanceGraphDirections.rootActionToWelcomeFragment(vehicle)

        fun rootActionToFunctionalCheckFragment(vehicleId: String): NavDirections  =
                MopedMaintenanceGraphDirections.rootActionToFunctionalCheckFragment(vehicleId)

        fun rootActionToManualCheck1Fragment(vehicleId: String): NavDirections  =
                MopedMaintenanceGraphDirections.rootActionToManualCheck1Fragment(vehicleId)

        fun rootActionToManualCheck2Fragment(vehicleId: String): NavDirections  =
                MopedMaintenanceGraphDirections.rootActionToManualCheck2Fragment(vehicleId)

        fun rootActionToManualCheck3Fragment(vehicleId: String): NavDirections  =
                MopedMaintenanceGraphDirections.rootActionToManualCheck3Fragment(vehicleId)

        /**
         * openedFromHistory defaults to false, so callers pass true only when the summary is shown
         * from history.
         */
        fun rootActionToSummaryMainFragment(openedFromHistory: Boolean = false, vehicleId: String, maintenanceId: Int): NavDirections  =
                MopedMaintenanceGraphDirections.rootActionToSummaryMainFragment(openedFromHistory, vehicleId, maintenanceId)
    }
}
