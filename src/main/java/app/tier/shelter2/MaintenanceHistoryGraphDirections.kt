/*
 * Supplies the maintenance-history graph's single action, which leads to the summary screen. The
 * companion function wraps its three values in a private data class. Its arguments getter writes
 * them into a fresh Bundle under the keys "openedFromHistory", "vehicleId" and "maintenanceId",
 * which the receiving screen must read back unchanged.
 */
package app.tier.shelter2

import android.os.Bundle
import androidx.navigation.NavDirections

class MaintenanceHistoryGraphDirections private constructor() {
    companion object {
        /**
         * openedFromHistory defaults to false and comes before two required parameters, so callers
         * who omit it must pass vehicleId and maintenanceId by name.
         */
        fun rootActionToSummaryMainFragment(
            openedFromHistory: Boolean = false,
            vehicleId: String,
            maintenanceId: Int
        ): NavDirections = RootActionToSummaryMainFragment(openedFromHistory, vehicleId, maintenanceId)
    }

    private data class RootActionToSummaryMainFragment(
        val openedFromHistory: Boolean = false,
        val vehicleId: String,
        val maintenanceId: Int
    ) : NavDirections {
        override val actionId: Int
            get() = R.id.root_action_to_summaryMainFragment

        override val arguments: Bundle
            get() {
                val result = Bundle()
                result.putBoolean("openedFromHistory", this.openedFromHistory)
                result.putString("vehicleId", this.vehicleId)
                result.putInt("maintenanceId", this.maintenanceId)
                return result
            }
    }
}
