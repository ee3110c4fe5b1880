/*
 * Builds navigation actions without arguments from the splash fragment to the login and main
 * destinations by their action ids.
 */
package app.tier.shelter2.ui.splash

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import app.tier.shelter2.R

class SplashFragmentDirections private constructor() {
  companion object {
    fun actionToLogin(): NavDirections = ActionOnlyNavDirections(R.id.action_to_login)

    fun actionToMain(): NavDirections = ActionOnlyNavDirections(R.id.action_to_main)
  }
}
