/*
 * Builds navigation requests for the main graph's global actions, each returned as a NavDirections
 * that a NavController can navigate with. Actions without arguments wrap only their action
 * resource ID in ActionOnlyNavDirections. The user-detail action instead uses a private data class
 * that packs mechanicId into a Bundle. The private constructor leaves the companion functions as
 * the only way in.
 */
package app.tier.shelter2

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

class MainGraphDirections private constructor() {
    companion object {
        fun actionGlobalIdentifyMainFragment(): NavDirections = ActionOnlyNavDirections(R.id.action_global_identifyMainFragment)

        fun actionGlobalInsightsMainFragment(): NavDirections = ActionOnlyNavDirections(R.id.action_global_insightsMainFragment)

        fun actionGlobalMyFleetMainFragment(): NavDirections = ActionOnlyNavDirections(R.id.action_global_myFleetMainFragment)

        fun actionGlobalAccessControlPagerFragment(): NavDirections =
                ActionOnlyNavDirections(R.id.action_global_accessControlPagerFragment)

        fun actionGlobalOutfleetingFragment(): NavDirections = ActionOnlyNavDirections(R.id.action_global_outfleetingFragment)

        /**
         * When the caller gives no mechanicId it is -1, and that value is still written to the
         * bundle.
         */
        fun actionGlobalUserDetailActivity(mechanicId: Int = -1): NavDirections = ActionGlobalUserDetailActivity(mechanicId)

        fun actionGlobalSplashActivity(): NavDirections = ActionOnlyNavDirections(R.id.action_global_splashActivity)
    }

    private data class ActionGlobalUserDetailActivity(
        val mechanicId: Int = -1
    ) : NavDirections {
        override val actionId: Int
            get() = R.id.action_global_userDetailActivity

        /**
         * A new Bundle is built on every read, so changing one returned bundle does not affect
         * later reads.
         */
        override val arguments: Bundle
            get() {
                val result = Bundle()
                result.putInt("mechanicId", this.mechanicId)
                return result
            }
    }
}
