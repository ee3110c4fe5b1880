/*
 * Supplies the navigation action AuthenticationFragment uses to reach the main activity after a
 * successful sign-in.
 */
package app.tier.shelter2.ui.authentication

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import app.tier.shelter2.R

class AuthenticationFragmentDirections private constructor() {
  companion object {
    fun actionToMainActivity(): NavDirections = ActionOnlyNavDirections(R.id.action_to_mainActivity)
  }
}
