/*
 * Binds the sign-in screen to AuthenticationViewModel. Button clicks and privacy checkbox changes
 * flow into the view model's inputs, and its outputs set the button's enabled state and the
 * progress indicator and start the Google sign-in and sign-out flows. When the view model emits
 * sign-in options, the fragment launches the Google sign-in intent. The activity result comes back
 * as googleSignInData, and any other outcome as signOutFinished. A successful result navigates to
 * the main activity and finishes this one, while a failure shows a snackbar chosen by network
 * availability. Every subscription is tied to disposeOnDestroy.
 */
package app.tier.shelter2.ui.authentication

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible

import app.tier.shelter2.R
import app.tier.shelter2.exception.LoginDialogDismissedException
import app.tier.shelter2.ui.base.BaseFragment
import app.tier.shelter2.utils.isNetworkConnectionAvailable
import app.tier.shelter2.utils.navigateTo
import app.tier.shelter2.utils.showErrorSnackbar
import app.tier.shelter2.utils.trigger

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.SignInButton
import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding3.view.clicks
import com.jakewharton.rxbinding3.widget.checkedChanges

import io.reactivex.android.schedulers.AndroidSchedulers

import org.koin.android.ext.android.inject

class AuthenticationFragment : BaseFragment() {

  companion object {
    /**
     * Request code that onActivityResult checks to recognise the result of the intent started in
     * googleSignIn.
     */
    private const val SIGN_IN_REQUEST = 42
  }

  override val viewModel: AuthenticationViewModel by inject()

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_authentication, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    view.findViewById<View>(R.id.signInButton).clicks()
        .subscribe(viewModel.input.signInClicked)
        .disposeOnDestroy()
    view.findViewById<CompoundButton>(R.id.privacyCheckBox).checkedChanges()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(viewModel.input.privacyChecked)
        .disposeOnDestroy()

    // The loading stream below also sets this button's enabled state, so whichever stream emits
    // last decides it.
    viewModel.output.signInEnabled
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe {
          requireView().findViewById<SignInButton>(R.id.signInButton).isEnabled = it
        }
        .disposeOnDestroy()

    viewModel.output.signInOptions
        .subscribe { googleSignIn(it) }
        .disposeOnDestroy()

    viewModel.output.signOutOptions
        .subscribe { googleSignOut(it) }
        .disposeOnDestroy()

    viewModel.output.signInSuccess
        .subscribe {
          if (it.isSuccessful) {
            // Finishing the host activity after navigating means Back does not return to the
            // sign-in screen.
            navigateTo(AuthenticationFragmentDirections.actionToMainActivity())
            activity?.finish()
          } else {
            // if dialog is not dismissed, but interceptor didn't catch auth. error
            if (it.error !is LoginDialogDismissedException) {
              // With no network, the failure is reported as a connectivity error; otherwise it is
              // reported as a generic sign-in error. A dismissed dialog shows nothing at all.
              if (!requireView().findViewById<ConstraintLayout>(R.id.content).context.isNetworkConnectionAvailable()) {
                requireView().findViewById<View>(R.id.content).showErrorSnackbar(R.string.error_no_network, Snackbar.LENGTH_SHORT)
              }else{
                requireView().findViewById<View>(R.id.content).showErrorSnackbar(R.string.sign_in_error, Snackbar.LENGTH_SHORT)
              }
            }
          }
        }
        .disposeOnDestroy()

    viewModel.output.loading
        .subscribe {
          // Loading disables the button, and the end of loading re-enables it whatever
          // signInEnabled last emitted.
          requireView().findViewById<View>(R.id.signInButton).isEnabled = !it
          requireView().findViewById<View>(R.id.loadingProgress).isVisible = it
        }
        .disposeOnDestroy()

    requireView().findViewById<TextView>(R.id.privacyTextView).setOnClickListener {
      val i = Intent(Intent.ACTION_VIEW)
      i.data = Uri.parse("https://www.company.example/privacy-policy/")
      startActivity(i)
    }

  }

  private fun googleSignOut(options: GoogleSignInOptions) {
    // Completion of sign-out, whether it succeeded or failed, is reported through signOutFinished.
    GoogleSignIn.getClient(activity as Activity, options)
        .signOut()
        .addOnCompleteListener { viewModel.input.signOutFinished.trigger() }
  }

  private fun googleSignIn(options: GoogleSignInOptions) {
    val signInIntent = GoogleSignIn.getClient(activity as Activity, options).signInIntent
    startActivityForResult(signInIntent, SIGN_IN_REQUEST)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // A cancelled result, missing data or a different request code all trigger signOutFinished
    // instead of sending googleSignInData.
    if (requestCode == SIGN_IN_REQUEST && data != null && resultCode == Activity.RESULT_OK)
      viewModel.input.googleSignInData.accept(data)
    else
      viewModel.input.signOutFinished.trigger()
  }

}
