/*
 * Exposes the main graph's global navigation actions under the vehicle details screen. Each method
 * forwards to MainGraphDirections and returns its NavDirections as is.
 */
package app.tier.shelter2.ui.vehicledetails

import androidx.navigation.NavDirections
import app.tier.shelter2.MainGraphDirections

/**
 * The private constructor prevents instances, so the actions are reached only through the
 * companion object.
 */
class VehicleDetailsActivityDirections private constructor() {
    companion object {
        fun actionGlobalIdentifyMainFragment(): NavDirections =
                MainGraphDirections.actionGlobalIdentifyMainFragment()

        fun actionGlobalInsightsMainFragment(): NavDirections =
                MainGraphDirections.actionGlobalInsightsMainFragment()

        fun actionGlobalMyFleetMainFragment(): NavDirections =
                MainGraphDirections.actionGlobalMyFleetMainFragment()

        fun actionGlobalAccessControlPagerFragment(): NavDirections =
                MainGraphDirections.actionGlobalAccessControlPagerFragment()

        fun actionGlobalOutfleetingFragment(): NavDirections =
                MainGraphDirections.actionGlobalOutfleetingFragment()

        /**
         * The -1 default is the same value UserDetailFragmentArgs uses when mechanicId is missing
         * from its Bundle.
         */
        fun actionGlobalUserDetailActivity(mechanicId: Int = -1): NavDirections =
                MainGraphDirections.actionGlobalUserDetailActivity(mechanicId)

        fun actionGlobalSplashActivity(): NavDirections =
                MainGraphDirections.actionGlobalSplashActivity()
    }
}
