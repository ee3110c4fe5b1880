/*
 * Gives the insights screen the main graph's global navigation actions. Each companion function
 * returns the NavDirections built by the matching MainGraphDirections function. The private
 * constructor leaves the companion as the only way in.
 */
package app.tier.shelter2.ui.insights

import androidx.navigation.NavDirections
import app.tier.shelter2.MainGraphDirections

class InsightsMainFragmentDirections private constructor() {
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
     * Callers that give no mechanic ID pass -1.
     */
    fun actionGlobalUserDetailActivity(mechanicId: Int = -1): NavDirections =
        MainGraphDirections.actionGlobalUserDetailActivity(mechanicId)

    fun actionGlobalSplashActivity(): NavDirections =
        MainGraphDirections.actionGlobalSplashActivity()
  }
}
