/*
 * Builds navigation requests for the moped maintenance flow. That flow has a welcome screen given
 * a whole Vehicle, a functional check and three manual checks given only a vehicleId, and a
 * summary screen. Each companion function wraps its values in a private data class whose actionId
 * names the action resource and whose arguments getter writes the values into a new Bundle on each
 * read. The summary action uses the same action ID and keys as MaintenanceHistoryGraphDirections,
 * so both graphs hand the summary screen identical arguments.
 */
package app.tier.shelter2

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import app.tier.shelter2.model.Vehicle
import java.io.Serializable

class MopedMaintenanceGraphDirections private constructor() {
    companion object {
        fun rootActionToWelcomeFragment(vehicle: Vehicle): NavDirections = RootActionToWelcomeFragment(vehicle)

        fun rootActionToFunctionalCheckFragment(vehicleId: String): NavDirections = RootActionToFunctionalCheckFragment(vehicleId)

        fun rootActionToManualCheck1Fragment(vehicleId: String): NavDirections = RootActionToManualCheck1Fragment(vehicleId)

        fun rootActionToManualCheck2Fragment(vehicleId: String): NavDirections = RootActionToManualCheck2Fragment(vehicleId)

        fun rootActionToManualCheck3Fragment(vehicleId: String): NavDirections = RootActionToManualCheck3Fragment(vehicleId)

        fun rootActionToSummaryMainFragment(
            openedFromHistory: Boolean = false,
            vehicleId: String,
            maintenanceId: Int
        ): NavDirections = RootActionToSummaryMainFragment(openedFromHistory, vehicleId, maintenanceId)
    }

    /**
     * Unlike the check screens, the welcome screen receives the full Vehicle object, so the
     * bundle's contents depend on which interface Vehicle implements.
     */
    private data class RootActionToWelcomeFragment(
        val vehicle: Vehicle
    ) : NavDirections {
        override val actionId: Int
            get() = R.id.root_action_to_welcomeFragment

        /**
         * Silences the cast warnings below; each cast runs only after isAssignableFrom has
         * confirmed that Vehicle's class implements that interface.
         */
        @Suppress("CAST_NEVER_SUCCEEDS")
        override val arguments: Bundle
            get() {
                val result = Bundle()
                // Parcelable is tested first, so a Vehicle implementing both interfaces is stored
                // as a Parcelable, and Serializable is used only otherwise.
                if (Parcelable::class.java.isAssignableFrom(Vehicle::class.java)) {
                    result.putParcelable("vehicle", this.vehicle as Parcelable)
                } else if (Serializable::class.java.isAssignableFrom(Vehicle::class.java)) {
                    result.putSerializable("vehicle", this.vehicle as Serializable)
                } else {
                    // If Vehicle implements neither interface, reading arguments throws, which
                    // happens when navigation is attempted rather than when the directions object
                    // is created.
                    throw UnsupportedOperationException(Vehicle::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
                return result
            }
    }

    private data class RootActionToFunctionalCheckFragment(
        val vehicleId: String
    ) : NavDirections {
        override val actionId: Int
            get() = R.id.root_action_to_functionalCheckFragment

        override val arguments: Bundle
            get() {
                val result = Bundle()
                // Every check screen receives the identifier under the same "vehicleId" key, so
                // one reading routine can serve all four destinations.
                result.putString("vehicleId", this.vehicleId)
                return result
            }
    }

    private data class RootActionToManualCheck1Fragment(
        val vehicleId: String
    ) : NavDirections {
        override val actionId: Int
            get() = R.id.root_action_to_manualCheck1Fragment

        override val arguments: Bundle
            get() {
                val result = Bundle()
                result.putString("vehicleId", this.vehicleId)
                return result
            }
    }

    private data class RootActionToManualCheck2Fragment(
        val vehicleId: String
    ) : NavDirections {
        override val actionId: Int
            get() = R.id.root_action_to_manualCheck2Fragment

        override val arguments: Bundle
            get() {
                val result = Bundle()
                result.putString("vehicleId", this.vehicleId)
                return result
            }
    }

    private data class RootActionToManualCheck3Fragment(
        val vehicleId: String
    ) : NavDirections {
        override val actionId: Int
            get() = R.id.root_action_to_manualCheck3Fragment

        override val arguments: Bundle
            get() {
                val result = Bundle()
                result.putString("vehicleId", this.vehicleId)
                return result
            }
    }

    private data class RootActionToSummaryMainFragment(
        val openedFromHistory: Boolean = false,
        val vehicleId: String,
        val maintenanceId: Int
    ) : NavDirections {
        override val actionId: Int
            get() = R.id.root_action_to_summaryMainFragment

        /**
         * A caller that keeps the default gets openedFromHistory false in the bundle, which lets
         * the summary screen tell this flow from the history graph's callers that pass true.
         */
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
