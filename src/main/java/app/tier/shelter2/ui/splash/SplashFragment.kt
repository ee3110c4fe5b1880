/*
 * Shows the splash screen and, on each resume, starts the checks that decide where the app goes
 * next. It subscribes to the view model's login and main navigation outputs, runs the in-app
 * update check, and asks the view model to refresh its location cache once fine location
 * permission is held. Reaching either destination finishes the hosting activity. The update result
 * and the permission answer come back through onActivityResult and onRequestPermissionsResult.
 */
package app.tier.shelter2.ui.splash

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.content.PermissionChecker
import app.tier.shelter2.R
import app.tier.shelter2.exception.GoogleInAppUpdateException
import app.tier.shelter2.network.GoogleUpdateManager
import app.tier.shelter2.ui.base.BaseFragment
import app.tier.shelter2.utils.navigateTo
import app.tier.shelter2.utils.showErrorSnackbar
import app.tier.shelter2.utils.trigger
import app.tier.shelter2.utils.crashtracker.CrashTracker
import com.google.android.gms.location.LocationServices
import com.google.android.material.snackbar.Snackbar
import org.koin.android.ext.android.inject

class SplashFragment : BaseFragment() {

    companion object {
        const val FINE_LOCATION_REQUEST = 1
    }

    override val viewModel by inject<SplashFragmentViewModel>()
    private val crashTracker by inject<CrashTracker>()
    /**
     * Set when the permission answer is not a grant, so later resumes stop asking. It lives only
     * as long as this fragment instance.
     */
    private var isLocationPermissionDenied = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_splash, container, false)
    }

    override fun onResume() {
        super.onResume()

        // Subscriptions are made in onResume and handed to disposeOnPause, so they are rebuilt on
        // every resume.
        viewModel.output.navigateToLogin.subscribe {
            navigateTo(SplashFragmentDirections.actionToLogin())
            activity?.finish()
        }.disposeOnPause()

        viewModel.output.navigateToMain.subscribe {
            navigateTo(SplashFragmentDirections.actionToMain())
            activity?.finish()
        }.disposeOnPause()

        // Success tells the view model the app is up to date. Failure only shows a long error
        // snackbar and does not trigger appIsUpToDate.
        GoogleUpdateManager(requireActivity(), crashTracker).update({
            viewModel.input.appIsUpToDate.trigger()
        }, {
            view?.showErrorSnackbar(R.string.error_update_failed, Snackbar.LENGTH_LONG)
        })

        if (isLocationPermissionGranted())
            updateLocationCache()
        else if (!isLocationPermissionDenied)
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), FINE_LOCATION_REQUEST)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 42 is the request code of the in-app update flow
        when (requestCode) {
            GoogleUpdateManager.UPDATE_REQUEST_CODE -> {
                if (resultCode != Activity.RESULT_OK)
                    crashTracker.recordException(GoogleInAppUpdateException("Result code: $resultCode"))
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Any other request code also goes to the else branch and marks the permission as denied.
        if (requestCode == FINE_LOCATION_REQUEST && isLocationPermissionGranted())
            updateLocationCache()
        else
            isLocationPermissionDenied = true
    }

    private fun isLocationPermissionGranted(): Boolean {
        return (ContextCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION
        ) == PermissionChecker.PERMISSION_GRANTED)
    }

    private fun updateLocationCache() {
        viewModel.input.updateLocationCache.accept(
                LocationServices.getFusedLocationProviderClient(requireActivity())
        )
    }
}
