/*
 * Gives the activities of the maintenance flow a shared setup, quit dialog and exit paths.
 * onCreate gives the action bar zero elevation and shows a left arrow as the up indicator. Each
 * finish method sets one of three distinct result codes before closing, so the caller can tell
 * completion, cancellation and error apart. In the quit dialog, the quit button leads to
 * finishWithCancel, and the cancel button only dismisses the dialog.
 */
package app.tier.shelter2.ui.vehicledetails.maintenance.base

import android.app.AlertDialog
import android.os.Bundle

import androidx.annotation.CallSuper

import app.tier.shelter2.R
import app.tier.shelter2.ui.base.BaseActivity

import org.koin.android.ext.android.inject

/**
 * The base class of the Maintenance flow.
 */
abstract class BaseMaintenanceActivity : BaseActivity() {

  companion object {
    private const val ACTION_BAR_ELEVATION = 0f

    // Result codes
    const val RESULT_MAINTENANCE_COMPLETED = 100
    const val RESULT_MAINTENANCE_CANCELED = 101
    const val RESULT_MAINTENANCE_ERROR = 102
  }

  /**
   * Koin resolves the view model lazily, on first access rather than at construction.
   */
  override val viewModel: BaseMaintenanceActivityViewModel by inject()

  @CallSuper
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    supportActionBar?.apply {
      elevation = ACTION_BAR_ELEVATION
      setDisplayHomeAsUpEnabled(true)
      setHomeAsUpIndicator(R.drawable.ic_keyboard_arrow_left)
    }
  }

  fun showQuitDialog() {
    AlertDialog.Builder(this, R.style.Shelter_AlertDialog)
        .setTitle(getString(R.string.scheduled_maintenance_quit_dialog_confirm))
        .setMessage(getString(R.string.scheduled_maintenance_quit_dialog_description))
        .setPositiveButton(R.string.scheduled_maintenance_button_quit) { _, _ -> finishWithCancel() }
        .setNegativeButton(R.string.dialog_button_cancel) { _, _ -> }
        .show()
  }

  fun finishWithComplete() {
    // The result is set before finish so that this code is the one delivered to the caller when
    // the activity closes.
    setResult(RESULT_MAINTENANCE_COMPLETED)
    finish()
  }

  fun finishWithCancel() {
    setResult(RESULT_MAINTENANCE_CANCELED)
    finish()
  }

  fun finishWithError() {
    setResult(RESULT_MAINTENANCE_ERROR)
    finish()
  }
}
