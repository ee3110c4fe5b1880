/*
 * Builds the NavDirections values for the actions that leave the root of the scooter maintenance
 * graph. Each companion factory wraps its arguments in a private data class. That class pairs a
 * fixed action id with an arguments getter that packs the fields into a new Bundle on every read.
 * The Bundle keys must match the argument names the destination fragments read back. Because these
 * are data classes, two directions with equal arguments compare equal.
 */
package app.tier.shelter2

import android.os.Bundle
import android.os.Parcelable

import androidx.navigation.NavDirections

import app.tier.shelter2.model.Vehicle

import java.io.Serializable

/**
 * The private constructor means no instances exist, so the companion factories are the only entry
 * point.
 */
class ScooterMaintenanceGraphDirections private constructor() {
    private data class RootActionToWelcomeFragment(val vehicle: Vehicle) : NavDirections {
        override val actionId: Int get() = R.id.root_action_to_welcomeFragment

        /**
         * The casts below are guarded only by the runtime checks on Vehicle's supertypes, so the
         * warning about them is silenced.
         */
        @Suppress("CAST_NEVER_SUCCEEDS")
        override val arguments: Bundle get() {
            val result = Bundle()
            // Parcelable is tried first, so a Vehicle implementing both interfaces is stored as a
            // Parcelable under "vehicle".
            if (Parcelable::class.java.isAssignableFrom(Vehicle::class.java)) {
                result.putParcelable("vehicle", this.vehicle as Parcelable)
            } else if (Serializable::class.java.isAssignableFrom(Vehicle::class.java)) {
                result.putSerializable("vehicle", this.vehicle as Serializable)
            } else {
                // This fails when arguments is read, usually inside navigate, not when the factory
                // builds the directions.
                throw UnsupportedOperationException(Vehicle::class.java.name +
                        " must implement Parcelable or Serializable or must be an Enum.")
            }
            return result
        }
    }

    private data class RootActionToFunctionalCheckFragment(val vehicleId: String) : NavDirections {
        override val actionId: Int get() = R.id.root_action_to_functionalCheckFragment

        override val arguments: Bundle get() {
            val result = Bundle()
            // The three vehicleId-only actions share this key, so each destination reads the same
            // "vehicleId" argument.
            result.putString("vehicleId", this.vehicleId)
            return result
        }
    }

    private data class RootActionToManualCheckFragment(val vehicleId: String) : NavDirections {
        override val actionId: Int get() = R.id.root_action_to_manualCheckFragment

        override val arguments: Bundle get() {
            val result = Bundle()
            result.putString("vehicleId", this.vehicleId)
            return result
        }
    }

    private data class RootActionToTestDriveFragment(val vehicleId: String) : NavDirections {
        override val actionId: Int get() = R.id.root_action_to_testDriveFragment

        override val arguments: Bundle get() {
            val result = Bundle()
            result.putString("vehicleId", this.vehicleId)
            return result
        }
    }

    /**
     * openedFromHistory comes first and has a default, so positional calls must pass it. For
     * example, calling with vehicleId = "v1" and maintenanceId = 7 yields a Bundle of false, "v1"
     * and 7.
     */
    private data class RootActionToSummaryMainFragment(
        val openedFromHistory: Boolean = false,
        val vehicleId: String,
        val maintenanceId: Int
    ) : NavDirections {
        override val actionId: Int get() = R.id.root_action_to_summaryMainFragment

        override val arguments: Bundle get() {
            val result = Bundle()
            result.putBoolean("openedFromHistory", this.openedFromHistory)
            result.putString("vehicleId", this.vehicleId)
            result.putInt("maintenanceId", this.maintenanceId)
            return result
        }
    }

    companion object {
        fun rootActionToWelcomeFragment(vehicle: Vehicle): NavDirections =
            RootActionToWelcomeFragment(vehicle)

        fun rootActionToFunctionalCheckFragment(vehicleId: String): NavDirections =
            RootActionToFunctionalCheckFragment(vehicleId)

        fun rootActionToManualCheckFragment(vehicleId: String): NavDirections =
            RootActionToManualCheckFragment(vehicleId)

        fun rootActionToTestDriveFragment(vehicleId: String): NavDirections =
            RootActionToTestDriveFragment(vehicleId)

        fun rootActionToSummaryMainFragment(
            openedFromHistory: Boolean = false,
            vehicleId: String,
            maintenanceId: Int
        ): NavDirections = RootActionToSummaryMainFragment(openedFromHistory, vehicleId,
                maintenanceId)
    }
}
