/*
 * Shows a dialog that lets the user replace a vehicle's hardware ID, wiring its views to
 * HardwareIdUpdateDialogFragmentViewModel through its input and output streams. show() puts the
 * vehicle and current hardware IDs into the arguments and stores the result callbacks.
 * onViewCreated feeds those IDs into the view model's inputs and pre-fills the text field.
 * onResume then subscribes to the view model's outputs, button clicks and text edits, and each
 * subscription is disposed on pause. When an update result arrives, the matching callback runs and
 * the dialog closes.
 */
package app.tier.shelter2.ui.vehicledetails.hardwareid

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentManager

import app.tier.shelter2.R
import app.tier.shelter2.ui.base.BaseDialogFragment
import app.tier.shelter2.utils.fitWidthToActivity
import app.tier.shelter2.utils.hideKeyboard
import app.tier.shelter2.utils.trigger

import com.jakewharton.rxbinding3.view.clicks
import com.jakewharton.rxbinding3.widget.textChanges

import io.reactivex.android.schedulers.AndroidSchedulers

import org.koin.android.ext.android.inject

class HardwareIdUpdateDialogFragment : BaseDialogFragment() {

    override val viewModel: HardwareIdUpdateDialogFragmentViewModel by inject()

    /**
     * Set by show() and invoked with no arguments when the view model reports
     * UpdateResult.Success.
     */
    var onUpdateSuccess: (() -> Unit)? = null
    /**
     * Receives a string resource id that handleUpdateResult picks from the Error subtype.
     */
    var onUpdateError: ((Int) -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_update_hardware_id, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        with(requireArguments()) {
            // A missing argument becomes an empty string rather than null, so the inputs always
            // get a String.
            val vehicleId = getString(EXTRA_VEHICLE_ID) ?: ""
            val hardwareId = getString(EXTRA_HARDWARE_ID) ?: ""
            viewModel.input.vehicleId.accept(vehicleId)
            viewModel.input.oldHardwareId.accept(hardwareId)
            // The text is set here, before onResume subscribes to textChanges, so that
            // subscription's first emission is this old ID and newHardwareId starts equal to
            // oldHardwareId.
            view.findViewById<EditText>(R.id.hardwareIdEditText).setText(hardwareId)
        }
    }

    override fun onResume() {
        super.onResume()

        dialog?.fitWidthToActivity()

        // All subscriptions are made in onResume and disposed through disposeOnPause, so each
        // pause and resume drops and recreates them; output observers switch to the main thread
        // because they touch views.
        viewModel.output.shouldEnableUpdate
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { requireView().findViewById<Button>(R.id.updateButton).isEnabled = it }
            .disposeOnPause()

        viewModel.output.hardwareIdValidity
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // InvalidCharacters and InvalidLength differ only in the message shown.
                when (it) {
                    is HardwareIdValidity.Valid -> {
                        hideError()
                    }
                    is HardwareIdValidity.InvalidCharacters -> {
                        showError(R.string.update_hardware_id_input_error_use_only_digits)
                    }
                    is HardwareIdValidity.InvalidLength -> {
                        showError(R.string.update_hardware_id_input_error_invalid_length)
                    }
                }
            }
            .disposeOnPause()

        viewModel.output.loading
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                requireView().findViewById<View>(R.id.progressBar).isVisible = it
                // isInvisible, unlike isVisible, keeps the form's space in the layout while the
                // progress bar shows, so the dialog keeps its size during loading.
                requireView().findViewById<View>(R.id.dialogGroup).isInvisible = it
            }
            .disposeOnPause()

        viewModel.output.updateResult
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                handleUpdateResult(it)
                // The callback runs before dismiss, so the caller hears of every result, success
                // or error, and the dialog closes either way.
                dismiss()
            }
            .disposeOnPause()

        val updateButton = requireView().findViewById<View>(R.id.updateButton)
        updateButton.clicks().subscribe {
            // The keyboard is hidden before the update is triggered, so it is gone when the
            // progress bar replaces the form.
            requireContext().hideKeyboard(updateButton)
            viewModel.input.updateTapped.trigger()
        }.disposeOnPause()
        val cancelButton = requireView().findViewById<View>(R.id.cancelButton)
        cancelButton.clicks().subscribe {
            dismiss()
        }.disposeOnPause()

        val hardwareIdEditText = requireView().findViewById<TextView>(R.id.hardwareIdEditText)
        // Each edit, and the initial value emitted on subscribe, pushes the full current text into
        // newHardwareId.
        hardwareIdEditText.textChanges().subscribe {
            viewModel.input.newHardwareId.accept(it.toString())
        }.disposeOnPause()
    }

    private fun hideError() {
        requireView().findViewById<EditText>(R.id.hardwareIdEditText)
            .background = ContextCompat.getDrawable(
            requireContext(),
            viewModel.getInputFieldBackground(false)
        )
        // INVISIBLE rather than GONE keeps the error line's height reserved, so showing an error
        // does not shift the layout.
        requireView().findViewById<TextView>(R.id.hardwareIdErrorTextView).visibility = View.INVISIBLE
    }

    private fun showError(errorMessage: Int) {
        // Passing true asks the view model for the error variant of the field background, while
        // hideError passes false.
        requireView().findViewById<EditText>(R.id.hardwareIdEditText)
            .background = ContextCompat.getDrawable(
            requireContext(),
            viewModel.getInputFieldBackground(true)
        )
        requireView().findViewById<TextView>(R.id.hardwareIdErrorTextView).text = getString(errorMessage)
        requireView().findViewById<TextView>(R.id.hardwareIdErrorTextView).visibility = View.VISIBLE
    }

    private fun handleUpdateResult(result: HardwareIdUpdateDialogFragmentViewModel.UpdateResult) {
        when (result) {
            is HardwareIdUpdateDialogFragmentViewModel.UpdateResult.Success -> {
                onUpdateSuccess?.invoke()
            }
            is HardwareIdUpdateDialogFragmentViewModel.UpdateResult.Error -> {
                // The two Error subtypes map to distinct message resources, and the id is handed
                // to the caller rather than shown here.
                onUpdateError?.invoke(
                    when (result) {
                        is HardwareIdUpdateDialogFragmentViewModel.UpdateResult.Error.HardwareIdConflict -> {
                            R.string.update_hardware_id_dialog_result_conflict_error
                        }
                        is HardwareIdUpdateDialogFragmentViewModel.UpdateResult.Error.Generic -> {
                            R.string.update_hardware_id_dialog_result_generic_error
                        }
                    }
                )
            }
        }
    }

    companion object {

        private const val TAG = "hardware_id_update_dialog_fragment"
        private const val EXTRA_VEHICLE_ID = "vehicleId"
        private const val EXTRA_HARDWARE_ID = "hardwareId"

        fun show(
            fragmentManager: FragmentManager,
            vehicleId: String,
            hardwareId: String,
            onSuccessAction: () -> Unit,
            onErrorAction: (Int) -> Unit
        ) {
            val fragment = HardwareIdUpdateDialogFragment()
            // The IDs travel in the arguments Bundle that onViewCreated reads with
            // requireArguments, so it is set before show(); the callbacks are assigned as plain
            // fields.
            fragment.arguments = Bundle().apply {
                putString(EXTRA_VEHICLE_ID, vehicleId)
                putString(EXTRA_HARDWARE_ID, hardwareId)
            }
            fragment.onUpdateSuccess = onSuccessAction
            fragment.onUpdateError = onErrorAction
            fragment.show(fragmentManager, TAG)
        }
    }
}
