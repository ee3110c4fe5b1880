/*
 * Provides the app-wide navigation actions for the outfleeting screen by forwarding each call to
 * MainGraphDirections, so callers get the same NavDirections that the main graph defines. The
 * private constructor leaves only the companion functions usable.
 */
package app.tier.shelter2.ui.outfleeting

import androidx.navigation.NavDirections
import app.tier.shelter2.MainGraphDirections

class OutfleetingFragmentDirections private constructor() {
  companion object {
    public fun actionGlobalIdentifyMainFragment(): NavDirections =
        MainGraphDirections.actionGlobalIdentifyMainFragment()

    public fun actionGlobalInsightsMainFragment(): NavDirections =
        MainGraphDirections.actionGlobalInsightsMainFragment()

    public fun actionGlobalMyFleetMainFragment(): NavDirections =
        MainGraphDirections.actionGlobalMyFleetMainFragment()

    public fun actionGlobalAccessControlPagerFragment(): NavDirections =
        MainGraphDirections.actionGlobalAccessControlPagerFragment()

    public fun actionGlobalOutfleetingFragment(): NavDirections =
        MainGraphDirections.actionGlobalOutfleetingFragment()

    /**
     * When the caller gives no mechanicId, the default of -1 is passed through unchanged.
     */
    public fun actionGlobalUserDetailActivity(mechanicId: Int = -1): NavDirections =
        MainGraphDirections.actionGlobalUserDetailActivity(mechanicId)

    public fun actionGlobalSplashActivity(): NavDirections =
        MainGraphDirections.actionGlobalSplashActivity()
  }
}
