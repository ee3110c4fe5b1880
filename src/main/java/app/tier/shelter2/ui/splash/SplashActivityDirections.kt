/*
 * Exposes the main graph's global navigation actions to splash code by forwarding each call to
 * MainGraphDirections. The private constructor leaves only the companion functions usable.
 */
package app.tier.shelter2.ui.splash

import androidx.navigation.NavDirections
import app.tier.shelter2.MainGraphDirections

class SplashActivityDirections private constructor() {
  companion object {
    fun actionGlobalIdentifyMainFragment(): NavDirections = MainGraphDirections.actionGlobalIdentifyMainFragment()

    fun actionGlobalInsightsMainFragment(): NavDirections = MainGraphDirections.actionGlobalInsightsMainFragment()

    fun actionGlobalMyFleetMainFragment(): NavDirections = MainGraphDirections.actionGlobalMyFleetMainFragment()

    fun actionGlobalAccessControlPagerFragment(): NavDirections =
            MainGraphDirections.actionGlobalAccessControlPagerFragment()

    fun actionGlobalOutfleetingFragment(): NavDirections = MainGraphDirections.actionGlobalOutfleetingFragment()

    /**
     * mechanicId defaults to -1 when the caller gives none, and it is passed on unchanged.
     */
    fun actionGlobalUserDetailActivity(mechanicId: Int = -1): NavDirections =
            MainGraphDirections.actionGlobalUserDetailActivity(mechanicId)

    fun actionGlobalSplashActivity(): NavDirections = MainGraphDirections.actionGlobalSplashActivity()
  }
}
