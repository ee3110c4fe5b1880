/*
 * Runs a camera QR scanner screen. On each resume it checks the camera permission: if the user has
 * already refused, it shows a text that opens the app's system settings; otherwise it asks once,
 * or it creates or resumes a ShelterScanner inside scannerContainer. Each scan result is pushed
 * into the view model's qrScanResult input. Taps on the auto-unlock button go to autoUnlockTapped,
 * and the button's look follows shouldDisplayAutoUnlockOff. Rx subscriptions are made in onResume
 * and cleared in onPause. The scanner is paused in onPause and is shut down and dropped in
 * onDestroyView.
 */
package app.tier.shelter2.ui.identify

import android.Manifest.permission.CAMERA
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.tier.shelter2.BuildConfig
import app.tier.shelter2.R
import app.tier.shelter2.datasource.UpdateInfoDataSource
import app.tier.shelter2.ui.component.TierButton
import app.tier.shelter2.ui.component.UpdateInfoAdapter
import app.tier.shelter2.ui.scanner.ShelterScanner
import app.tier.shelter2.utils.color

import com.jakewharton.rxbinding3.view.clicks

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

import kotlin.LazyThreadSafetyMode

import org.koin.android.ext.android.defaultScope
import org.koin.android.ext.android.getKoin
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

class IdentifyScannerFragment : Fragment() {

  companion object {
    private const val CAMERA_PERMISSION_REQUEST = 1
  }

  /**
   * getOrCreateScope returns the existing scope for this id if there is one, so every caller using
   * this id and qualifier resolves the same IdentifyViewModel instance.
   */
  private val identifyScope: Scope = getKoin().getOrCreateScope("IdentifyMainFragment", named("identifyScope"))
  private val viewModel: IdentifyViewModel by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
    identifyScope.get<IdentifyViewModel>()
  }

  private var shelterScanner: ShelterScanner? = null

  private val store: UpdateInfoDataSource by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
    defaultScope.get<UpdateInfoDataSource>()
  }

  /**
   * Set only in onRequestPermissionsResult. After a refusal it makes onResume show the denied view
   * instead of asking again.
   */
  private var isPermissionDeniedByUser = false
  private val disposable = CompositeDisposable()

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
      inflater.inflate(R.layout.fragment_identify_camera, container, false)

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    initViews()
    setupAndShowUpdateDialog()
  }

  private fun initViews() {
    requireView().findViewById<TierButton>(R.id.flashButton).setOnClickListener {
      shelterScanner?.toggleFlash()
      // The flash state is read back after toggling so the button shows the real state. When there
      // is no scanner it falls back to false, which gives the "flash on" look.
      handleFlashButtonAppearance(shelterScanner?.isFlashTurnedOn() ?: false)
    }

    requireView().findViewById<TextView>(R.id.permissionDeniedTextView).setOnClickListener {
      startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:app.tier.shelter2")))
    }
  }

  /**
   * The button shows the action a tap will take. With the flash on it shows ic_flash_off, the
   * identify_flash_off text and the gray background.
   */
  private fun handleFlashButtonAppearance(isFlashTurnedOn: Boolean) =
      requireView().findViewById<TierButton>(R.id.flashButton).apply {
        setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(requireContext(), if (isFlashTurnedOn) R.drawable.ic_flash_off_24dp else R.drawable.ic_flash_on_24dp), null, null)
        setBackgroundResource(if (isFlashTurnedOn) R.drawable.background_shelter_button_gray_left else R.drawable.background_shelter_button_white_left)
        setText(if (isFlashTurnedOn) R.string.identify_flash_off else R.string.identify_flash_on)
      }

  override fun onResume() {
    super.onResume()
    // Example: on first resume without the permission, the flag is false, so a request is made. If
    // the user refuses, the result handler sets the flag, and later resumes go straight to the
    // denied view.
    if (PackageManager.PERMISSION_DENIED == ContextCompat.checkSelfPermission(requireContext(), CAMERA)) {
      if (isPermissionDeniedByUser)
        showPermissionDeniedView()
      else requestPermissions(arrayOf(CAMERA), CAMERA_PERMISSION_REQUEST)
    } else setupAndShowScanner()
    // Runs whether or not the permission is granted, so the subscriptions cleared in onPause are
    // made again on every resume.
    setupAutoUnlockButton()
  }

  private fun setupAndShowScanner() {
    // On the first call after a view is created, the scanner is null, so the run block builds it
    // and attaches its view. After a pause, only the preview is resumed.
    shelterScanner?.resumeCameraPreview() ?: run {
      shelterScanner = ShelterScanner(requireContext())
      // Forwards each decoded result into the view model's input relay.
      shelterScanner?.onScanSuccess = { viewModel.input.qrScanResult.accept(it) }
      requireView().findViewById<FrameLayout>(R.id.scannerContainer).addView(shelterScanner?.scannerView)
    }
    requireView().findViewById<View>(R.id.scannerContainer).visibility = View.VISIBLE
    requireView().findViewById<View>(R.id.buttonContainer).visibility = View.VISIBLE
    requireView().findViewById<View>(R.id.permissionDeniedTextView).visibility = View.GONE
  }

  private fun showPermissionDeniedView() {
    requireView().findViewById<View>(R.id.permissionDeniedTextView).visibility = View.VISIBLE
    requireView().findViewById<View>(R.id.scannerContainer).visibility = View.GONE
    requireView().findViewById<View>(R.id.buttonContainer).visibility = View.GONE
  }

  private fun setupAutoUnlockButton() {
    // Switched to the main thread because the handler changes views.
    viewModel.output.shouldDisplayAutoUnlockOff
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe { isAutoUnlockTurnedOn -> handleAutoUnlockButtonAppearance(isAutoUnlockTurnedOn) }
        .addTo(disposable)

    // Button clicks are fed directly into the view model's input consumer.
    requireView().findViewById<View>(R.id.autoUnlockButton).clicks()
        .subscribe(viewModel.input.autoUnlockTapped)
        .addTo(disposable)
  }

  /**
   * A true value shows ic_lock, the identify_auto_unlock_off text and the gray right-hand
   * background.
   */
  private fun handleAutoUnlockButtonAppearance(isAutoUnlockTurnedOn: Boolean) =
      requireView().findViewById<TierButton>(R.id.autoUnlockButton).apply {
        setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(requireContext(), if (isAutoUnlockTurnedOn) R.drawable.ic_lock else R.drawable.ic_unlock), null, null)
        text = getString(if (isAutoUnlockTurnedOn) R.string.identify_auto_unlock_off else R.string.identify_auto_unlock_on)
        setBackgroundResource(if (isAutoUnlockTurnedOn) R.drawable.background_shelter_button_gray_right else R.drawable.background_shelter_button_white_right)
      }

  // Shows the changelog once per version after the app has been updated
  private fun setupAndShowUpdateDialog() {
    val packageInfo = requireActivity().packageManager.getPackageInfo(requireActivity().packageName, 0)
    val versionName = packageInfo.versionName
    // All three must hold: the app has been updated at least once (its install and update times
    // differ), this version's changelog is not recorded yet, and the build is not UITest. Example:
    // if lastUpdate is "1.2" and versionName is "1.3", the dialog shows and "1.3" is stored, so
    // later launches skip it.
    if (packageInfo.firstInstallTime != packageInfo.lastUpdateTime && (store.lastUpdate != versionName) && BuildConfig.BUILD_TYPE != "UITest") {
      createAndShowUpdateDialog(versionName)
      // Stored right after show, so the dialog counts as seen whether or not the user taps OK.
      store.lastUpdate = versionName
    }
  }

  private fun createAndShowUpdateDialog(versionName: String) {
    // Inflated without a parent because the dialog supplies its own container through setView.
    val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_update_info, null)
    val dialog: AlertDialog = AlertDialog.Builder(requireContext())
        .setView(dialogView)
        .setPositiveButton(getString(R.string.dialog_button_ok)) { _, _ ->
        }
        .create()
    // Dialog buttons only exist once the dialog is shown, so the color is applied in the show
    // listener.
    dialog.setOnShowListener {
      (it as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(dialog.context.color(R.color.tierDarkBlue100))
    }

    dialogView.findViewById<TextView>(R.id.updateInfoTitle).text =
        dialogView.context.getString(R.string.dialog_update_info_title, versionName)

    val changelogRecyclerView = dialogView.findViewById<RecyclerView>(R.id.updateInfoRecyclerView)
    changelogRecyclerView.layoutManager = LinearLayoutManager(dialogView.context)
    val changelogItems = changelogRecyclerView.context.resources.getStringArray(R.array.changelog)
    changelogRecyclerView.adapter = UpdateInfoAdapter(changelogItems)
    changelogRecyclerView.setHasFixedSize(true)
    dialog.show()
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)

    if (requestCode == CAMERA_PERMISSION_REQUEST) {
      // An empty result array, which can come from an interrupted request, is handled as a
      // refusal.
      if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        isPermissionDeniedByUser = false
        setupAndShowScanner()
      } else {
        isPermissionDeniedByUser = true
        showPermissionDeniedView()
      }
    }
  }

  override fun onPause() {
    super.onPause()
    shelterScanner?.pauseCameraPreview()
    // clear rather than dispose keeps the CompositeDisposable usable for the subscriptions made in
    // the next onResume.
    disposable.clear()
  }

  override fun onDestroyView() {
    super.onDestroyView()
    shelterScanner?.shutdownCamera()
    // With the field null, the next setupAndShowScanner builds a fresh scanner and adds it to the
    // new view's container.
    shelterScanner = null
  }
}
