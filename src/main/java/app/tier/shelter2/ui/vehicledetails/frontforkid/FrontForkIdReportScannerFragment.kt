/*
 * Shows a camera QR scanner for the vehicle whose code arrives in the fragment arguments, passes
 * each decoded string to the view model, and closes the host activity when the update succeeds or
 * fails. onViewCreated hands the vehicle code to the view model and wires the buttons. Each
 * onResume subscribes to the view model outputs, which are disposed on pause, and then checks the
 * camera permission to either show the scanner, request the permission, or show the denied view.
 * The scanner is created once per view, paused and resumed with the fragment, and shut down in
 * onDestroyView.
 */
package app.tier.shelter2.ui.vehicledetails.frontforkid

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup

import androidx.core.content.ContextCompat

import app.tier.shelter2.R
import app.tier.shelter2.ui.base.BaseFragment
import app.tier.shelter2.ui.scanner.ShelterScanner

import io.reactivex.android.schedulers.AndroidSchedulers

import kotlinx.android.synthetic.main.fragment_front_fork_id_report_scanner.view.*

import org.koin.android.ext.android.inject

class FrontForkIdReportScannerFragment : BaseFragment() {

    companion object {
        /**
         * Request code that onRequestPermissionsResult matches to recognise the camera request.
         */
        private const val CAMERA_PERMISSION_REQUEST = 1

        /**
         * Argument key read with getInt, so a missing key yields 0, while missing arguments make
         * requireArguments throw.
         */
        const val EXTRA_VEHICLE_CODE = "vehicleCode"
    }

    override val viewModel: FrontForkIdReportScannerFragmentViewModel by inject()

    /**
     * Set after a refused request so the next onResume shows the denied view instead of asking
     * again; without it every resume after a refusal would prompt once more.
     */
    private var isPermissionDeniedByUser = false
    /**
     * Null until the scanner is first shown, and cleared again in onDestroyView.
     */
    private var shelterScanner : ShelterScanner? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_front_fork_id_report_scanner, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireArguments().also {
            viewModel.input.vehicleCode.accept(it.getInt(EXTRA_VEHICLE_CODE))
        }
        initViews()
    }

    override fun onResume() {
        super.onResume()

        // These subscriptions are disposed on pause and rebuilt on each resume; the cast throws if
        // the fragment is hosted by any other activity.
        viewModel.output.success
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                (activity as FrontForkIdReportActivity).finishWithSuccess()
            }.disposeOnPause()

        viewModel.output.error
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                (activity as FrontForkIdReportActivity).finishWithError()
            }.disposeOnPause()

        viewModel.output.isLoading
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                requireView().findViewById<View>(R.id.progressLayout).visibility = if (it) VISIBLE else GONE
            }.disposeOnPause()

        // Checked on every resume, so a permission granted later from the settings screen shows
        // the scanner once the user returns.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            if (isPermissionDeniedByUser) {
                showPermissionDeniedView()
            } else {
                requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION_REQUEST)
            }
        } else {
            setupAndShowScanner()
        }
    }

    private fun initViews() {
        requireView().flashButton.run {

            // Toggles first and then reads the state; with the flash on the button shows the off
            // icon and text, i.e. the action the next click takes. Before a scanner exists both
            // calls do nothing and the flash reads as off.
            setOnClickListener {
                shelterScanner?.toggleFlash()
                val isFlashTurnedOn = shelterScanner?.isFlashTurnedOn() == true

                setCompoundDrawablesWithIntrinsicBounds(
                    null, ContextCompat.getDrawable(requireContext(), if (isFlashTurnedOn) R.drawable.ic_flash_off_24dp else R.drawable.ic_flash_on_24dp),
                    null, null
                )
                setBackgroundResource(if (isFlashTurnedOn) R.drawable.background_rounded_lightgrey else R.drawable.background_rounded_white)
                setText(if (isFlashTurnedOn) R.string.identify_flash_off else R.string.identify_flash_on)
            }

        }

        requireView().permissionDeniedTextView.setOnClickListener {
            // Opens this app's settings page, where the camera permission can be granted after a
            // refusal.
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:app.tier.shelter2")))
        }
    }

    private fun setupAndShowScanner() {
        // The scanner and its view are added to the container only once per view; later calls only
        // resume the preview.
        if (shelterScanner == null) {
            shelterScanner = ShelterScanner(requireContext()).apply {
                // Every decoded string is pushed to the view model, which pairs it with the
                // vehicle code.
                onScanSuccess = {
                    viewModel.input.qrScanResult.accept(it)
                }
            }
            requireView().scannerContainer.addView(shelterScanner?.scannerView)
        } else {
            shelterScanner?.resumeCameraPreview()
        }
        requireView().scannerContainer.visibility = VISIBLE
        requireView().scannerDescriptionTextView.visibility = VISIBLE
        requireView().flashButton.visibility = VISIBLE
        requireView().permissionDeniedTextView.visibility = GONE
    }

    private fun showPermissionDeniedView() {
        requireView().permissionDeniedTextView.visibility = VISIBLE
        requireView().scannerContainer.visibility = GONE
        requireView().scannerDescriptionTextView.visibility = GONE
        requireView().flashButton.visibility = GONE
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {

            CAMERA_PERMISSION_REQUEST -> {
                // An empty result array, as from an interrupted request, counts as a refusal.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    isPermissionDeniedByUser = false
                    setupAndShowScanner()
                } else {
                    isPermissionDeniedByUser = true
                    showPermissionDeniedView()
                }
            }

        }
    }

    override fun onPause() {
        super.onPause()
        // Paired with resumeCameraPreview in setupAndShowScanner on the next resume.
        shelterScanner?.pauseCameraPreview()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the camera and drops the reference, so a new view builds a fresh scanner for
        // its own container.
        shelterScanner?.shutdownCamera()
        shelterScanner = null
    }
}
