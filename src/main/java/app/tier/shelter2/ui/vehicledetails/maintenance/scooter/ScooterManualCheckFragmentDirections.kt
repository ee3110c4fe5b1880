/*
 * Builds the navigation actions available from the manual check screen. Only the action to the
 * test drive screen is defined here, and it bundles vehicleId under the key "vehicleId". Every
 * other factory passes its arguments straight to ScooterMaintenanceGraphDirections. The private
 * constructor leaves the companion functions as the only entry point.
 */
package app.tier.shelter2.ui.vehicledetails.maintenance.scooter

import android.os.Bundle

import androidx.navigation.NavDirections

import app.tier.shelter2.R
import app.tier.shelter2.ScooterMaintenanceGraphDirections
import app.tier.shelter2.model.Vehicle

    class ScooterManualCheckFragmentDirections private constructor() {
        private data class ActionToTestDriveFragment(
            val vehicleId: String
        ) : NavDirections {
            /**
             * actionId and arguments are getters, so each read of arguments builds a new Bundle.
             */
            override val actionId: Int get() = R.id.action_to_testDriveFragment

            override val arguments: Bundle get() {
                val result = Bundle()
                result.putString("vehicleId", this.vehicleId)
                return result
            }
        }

        companion object {
            fun actionToTestDriveFragment(vehicleId: String): NavDirections =
                    ActionToTestDriveFragment(vehicleId)

            fun rootActionToWelcomeFragment(vehicle: Vehicle): NavDirections =
                    ScooterMaintenanceGraphDirections.rootActionToWelcomeFragment(vehicle)

            fun rootActionToFunctionalCheckFragment(vehicleId: String): NavDirections =
                    ScooterMaintenanceGraphDirections.rootActionToFunctionalCheckFragment(vehicleId)

            fun rootActionToManualCheckFragment(vehicleId: String): NavDirections =
                    ScooterMaintenanceGraphDirections.rootActionToManualCheckFragment(vehicleId)

            fun rootActionToTestDriveFragment(vehicleId: String): NavDirections =
                    ScooterMaintenanceGraphDirections.rootActionToTestDriveFragment(vehicleId)

            /**
             * openedFromHistory defaults to false. Callers that leave it out must pass vehicleId
             * and maintenanceId by name.
             */
            fun rootActionToSummaryMainFragment(
                openedFromHistory: Boolean = false,
                vehicleId: String,
                maintenanceId: Int
            ): NavDirections =
                    ScooterMaintenanceGraphDirections.rootActionToSummaryMainFragment(openedFromHistory,
                    vehicleId, maintenanceId)
        }
    }
