/*
 * Hosts the sign-in screen with its action bar hidden. When started with an integer extra under
 * EXTRA_AUTH_ERR, it shows that value as a long error snackbar over the content view.
 */
package app.tier.shelter2.ui.authentication

import android.os.Bundle
import android.view.View

import app.tier.shelter2.R
import app.tier.shelter2.ui.base.ReceiverAppCompatActivity
import app.tier.shelter2.utils.showErrorSnackbar

import com.google.android.material.snackbar.Snackbar

class AuthenticationActivity : ReceiverAppCompatActivity() {

  companion object {

    const val EXTRA_AUTH_ERR = "AUTH_ERR"
    /**
     * Maps codes 0 to 5 to message strings. onCreate never reads this map: it passes the extra to
     * showErrorSnackbar the same way string resources are passed elsewhere.
     */
    val errors = hashMapOf(0 to R.string.error_unauthorized,
        1 to R.string.error_forbidden_not_shelter_user,
        2 to R.string.error_forbidden_access_expired,
        3 to R.string.error_forbidden_device_id_updated,
        4 to R.string.error_forbidden_user_suspended,
        5 to R.string.error_forbidden_operation_not_permitted)

    const val ERROR_NOT_FOUND = R.string.error_not_foud
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_authentication)

    supportActionBar?.hide()

    // -1 marks a missing extra, so no snackbar appears without one.
    intent.getIntExtra(EXTRA_AUTH_ERR, -1).takeIf { it != -1 }?.let {
      findViewById<View>(android.R.id.content).showErrorSnackbar(it, Snackbar.LENGTH_LONG)
    }
  }
}
