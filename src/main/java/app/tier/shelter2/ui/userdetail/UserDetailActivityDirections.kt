/*
 * Exposes the main graph's global actions under this activity's name. Each function only delegates
 * to MainGraphDirections, so every destination and argument is defined there. The private
 * constructor leaves the companion functions as the only entry points.
 */
package app.tier.shelter2.ui.userdetail

import androidx.navigation.NavDirections
import app.tier.shelter2.MainGraphDirections

class UserDetailActivityDirections private constructor() {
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
         * mechanicId defaults to -1, the value UserDetailActivityArgs also uses when the key is
         * absent.
         */
        fun actionGlobalUserDetailActivity(mechanicId: Int = -1):
            NavDirections = MainGraphDirections.actionGlobalUserDetailActivity(mechanicId)

        fun actionGlobalSplashActivity(): NavDirections =
            MainGraphDirections.actionGlobalSplashActivity()
    }
}
