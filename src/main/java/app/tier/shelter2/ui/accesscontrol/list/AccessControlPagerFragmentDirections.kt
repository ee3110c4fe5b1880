/*
 * Navigation directions for the pager screen. They hold a local action to the user detail screen
 * that carries a mechanic id, plus global actions that forward to MainGraphDirections unchanged.
 */
package app.tier.shelter2.ui.accesscontrol.list

import android.os.Bundle
import androidx.navigation.NavDirections
import app.tier.shelter2.MainGraphDirections
import app.tier.shelter2.R

class AccessControlPagerFragmentDirections private constructor() {
  /**
   * A data class, so two actions with the same id compare equal. The id defaults to -1 when no
   * mechanic is given.
   */
  private data class ActionToUserDetailActivity(
    val mechanicId: Int = -1
  ) : NavDirections {
    override val actionId: Int get() = R.id.action_to_userDetailActivity

    /**
     * Builds a new Bundle on each read, holding only "mechanicId".
     */
    override val arguments: Bundle get() {
      val result = Bundle()
      result.putInt("mechanicId", this.mechanicId)
      return result
    }
  }

  companion object {
    fun actionToUserDetailActivity(mechanicId: Int = -1): NavDirections =
        ActionToUserDetailActivity(mechanicId)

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
     * Same target screen as the local action, but it goes through the graph-wide action and takes
     * the same -1 default.
     */
    fun actionGlobalUserDetailActivity(mechanicId: Int = -1): NavDirections =
        MainGraphDirections.actionGlobalUserDetailActivity(mechanicId)

    fun actionGlobalSplashActivity(): NavDirections =
        MainGraphDirections.actionGlobalSplashActivity()
  }
}
