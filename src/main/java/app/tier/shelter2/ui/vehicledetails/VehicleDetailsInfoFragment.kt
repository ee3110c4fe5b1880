/*
 * Shows one vehicle's details and remote actions by binding a screen of cards and buttons to the
 * streams of VehicleDetailsMainFragmentViewModel. All output subscriptions and click bindings are
 * made from onResume and collected in one CompositeDisposable. onPause clears that disposable, so
 * the screen is wired only while resumed and is wired again on each resume. Data flows from
 * viewModel.output streams, mostly switched to the main thread, into TextViews, visibility flags,
 * shimmer placeholders and button states, while taps flow back through viewModel.input consumers.
 * Hardware id and front fork id edits go out to a dialog fragment and an activity, and on success
 * both paths ask the view model to reload the vehicle and show a message.
 */
package app.tier.shelter2.ui.vehicledetails

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.tier.shelter2.R
import app.tier.shelter2.model.Vehicle
import app.tier.shelter2.model.Vehicle.InternalState
import app.tier.shelter2.ui.component.IotErrorItem
import app.tier.shelter2.ui.component.TierButton
import app.tier.shelter2.ui.vehicledetails.VehicleDetailsMainFragmentViewModel.LoadType.BatteryEject
import app.tier.shelter2.ui.vehicledetails.VehicleDetailsMainFragmentViewModel.LoadType.Flash
import app.tier.shelter2.ui.vehicledetails.VehicleDetailsMainFragmentViewModel.LoadType.Footpad
import app.tier.shelter2.ui.vehicledetails.VehicleDetailsMainFragmentViewModel.LoadType.Helmet
import app.tier.shelter2.ui.vehicledetails.VehicleDetailsMainFragmentViewModel.LoadType.IotFirmwareUpdate
import app.tier.shelter2.ui.vehicledetails.VehicleDetailsMainFragmentViewModel.LoadType.LockUnlock
import app.tier.shelter2.ui.vehicledetails.VehicleDetailsMainFragmentViewModel.LoadType.Trunk
import app.tier.shelter2.ui.vehicledetails.frontforkid.FrontForkIdReportActivity
import app.tier.shelter2.ui.vehicledetails.hardwareid.HardwareIdUpdateDialogFragment
import app.tier.shelter2.utils.clearDrawables
import app.tier.shelter2.utils.color
import app.tier.shelter2.utils.drawable
import app.tier.shelter2.utils.fitWidthToActivity
import app.tier.shelter2.utils.endDrawable
import app.tier.shelter2.utils.setState
import app.tier.shelter2.utils.shelterShimmer
import app.tier.shelter2.utils.trigger
import app.tier.shelter2.utils.twoLinedText
import com.facebook.shimmer.ShimmerFrameLayout
import com.jakewharton.rxbinding3.view.clicks
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import java.util.concurrent.TimeUnit
import org.koin.android.ext.android.getKoin
import org.koin.core.qualifier.named

class VehicleDetailsInfoFragment : Fragment() {
    companion object {
        /**
         * Request code passed to startActivityForResult for the front fork id report;
         * onActivityResult reacts only to this value.
         */
        private const val REQUEST_FRONT_FORK_ID_REPORT = 0
        /**
         * Set as the content description of the front fork id card, so the state with or without
         * edit icon can be read from the view; the hardware id pair below does the same for the
         * IoT id view.
         */
        const val FRONT_FORK_ID_WITHOUT_EDIT_ICON = "frontForkIdWithoutEditIcon"
        const val FRONT_FORK_ID_WITH_EDIT_ICON = "frontForkIdWithEditIcon"
        const val HARDWARE_ID_WITHOUT_EDIT_ICON = "hardwareIdWithoutEditIcon"
        const val HARDWARE_ID_WITH_EDIT_ICON = "hardwareIdWithEditIcon"
    }

    /**
     * Resource triple for the internal-state badge, built by getStateDisplay: label text,
     * background drawable and text color.
     */
    private data class StateDisplay(
        @StringRes val textId: Int,
        @DrawableRes val backgroundId: Int,
        @ColorRes val foregroundId: Int
    )

    /**
     * Holds every subscription made from onResume, including the click streams of each IoT issue
     * row; clear() in onPause disposes them but keeps the container usable for the next onResume,
     * which dispose() would not.
     */
    private val disposable = CompositeDisposable()
    /**
     * Created when the fragment object is constructed. Koin returns an already open scope for this
     * id and qualifier instead of making a new one, so this fragment resolves its view model from
     * a scope that other callers of the same id can share.
     */
    private val vehicleDetailsScope = getKoin().getOrCreateScope("VehicleDetailsMainFragment", named("vehicleDetails"))
    /**
     * Resolved on first access, which happens in onResume, and cached after that.
     */
    private val viewModel: VehicleDetailsMainFragmentViewModel by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { vehicleDetailsScope.get<VehicleDetailsMainFragmentViewModel>() }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.fragment_vehicle_details_info, container, false)

    override fun onResume() {
        super.onResume()

        // Each emission pairs the internal state with an object carrying an external state string;
        // the mapping to resources runs before observeOn on the emitting thread, and only the view
        // updates run on the main thread.
        viewModel.output.state
            .map { Pair(getStateDisplay(it.first), it.second) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { stateDisplayPair ->
                requireView().findViewById<TextView>(R.id.externalState).text =
                    getString(R.string.vehicle_details_external_state, stateDisplayPair.second.state.toLowerCase())
                // Text, background and text color all come from the same StateDisplay, so the
                // three always change together.
                requireView().findViewById<TextView>(R.id.internalState).apply {
                    setText(stateDisplayPair.first.textId)
                    background = context.drawable(stateDisplayPair.first.backgroundId)
                    setTextColor(context.color(stateDisplayPair.first.foregroundId))
                }

            }
            .addTo(disposable)

        // Emits display text and a drawable resource id; the id becomes the start compound
        // drawable, where 0 means no drawable.
        viewModel.output.model
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { (text, drawable) ->
                requireView().findViewById<TextView>(R.id.modelTextView).apply {
                    twoLinedText(getString(R.string.vehicle_details_model), text)
                    setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0)
                }
            }
            .addTo(disposable)

        // The vendor name gets its first character uppercased before display, e.g. "abc" becomes
        // "Abc".
        viewModel.output.iotModel
            .map { iotModel ->
                iotModel.capitalize()
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { text ->
                requireView().findViewById<TextView>(R.id.iotVendorTextView)
                    .apply {
                        twoLinedText(
                            getString(R.string.vehicle_details_iot_model),
                            text
                        )
                    }
            }
            .addTo(disposable)

        // Errors and warnings share displayIotIssues and differ only in their views, click action
        // and color; the same two colors are used again by the click actions for the dialog's
        // error code.
        viewModel.output.iotErrors
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { errors ->
                displayIotIssues(
                    errorList = errors,
                    onClickAction = ::iotErrorClickAction,
                    uiElements = IotErrorUiElements(
                        container = requireView().findViewById(R.id.iotErrorsContainer),
                        label = requireView().findViewById(R.id.iotErrorsTextView),
                        separator = requireView().findViewById(R.id.iotErrorsSeparator),
                        errorColor = R.color.tierMagenta100
                    )
                )
            }
            .addTo(disposable)

        viewModel.output.iotWarnings
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { errors ->
                displayIotIssues(
                    errorList = errors,
                    onClickAction = ::iotWarningClickAction,
                    uiElements = IotErrorUiElements(
                        container = requireView().findViewById(R.id.iotWarningsContainer),
                        label = requireView().findViewById(R.id.iotWarningsTextView),
                        separator = requireView().findViewById(R.id.iotWarningsSeparator),
                        errorColor = R.color.tierDarkBlue50
                    )
                )
            }
            .addTo(disposable)

        // The level is shown with a percent sign appended, e.g. 80 becomes "80%".
        viewModel.output.batteryLevel
            .map {
                "$it%"
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { text ->
                requireView().findViewById<TextView>(R.id.batteryTextView)
                    .apply {
                        twoLinedText(
                            getString(R.string.vehicle_details_battery),
                            text
                        )
                    }
            }
            .addTo(disposable)

        viewModel.output.currentVehicleDistance
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // The distance card is made visible on each emission and is not hidden anywhere in
                // this class.
                requireView().findViewById<View>(R.id.vehicleDistanceCardView)
                    .visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.vehicleDistanceTextView)
                    .apply {
                        // Rendered in meters with a space, e.g. 120 becomes "120 m".
                        twoLinedText(
                            getString(R.string.vehicle_details_last_location),
                            "$it m"
                        )
                    }
            }
            .addTo(disposable)

        viewModel.output.code
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { text ->
                requireView().findViewById<TextView>(R.id.codeTextView).apply {
                    // The code arrives as an Int, as the withLatestFrom on frontForkId also shows,
                    // and is turned into text here; the shared listener copies the view's whole
                    // text on long press.
                    twoLinedText(getString(R.string.vehicle_details_code), text.toString())
                    setOnLongClickListener(listener)
                }
            }
            .addTo(disposable)

        viewModel.output.id
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { text ->
                requireView().findViewById<TextView>(R.id.idTextView).apply {
                    twoLinedText(getString(R.string.vehicle_details_id), text)
                    setOnLongClickListener(listener)
                }
            }
            .addTo(disposable)

        viewModel.output.vin
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { text ->
                requireView().findViewById<TextView>(R.id.vinTextView).apply {
                    twoLinedText(getString(R.string.vehicle_details_vin), text)
                    setOnLongClickListener(listener)
                }
            }
            .addTo(disposable)

        // withLatestFrom emits only after id has emitted at least once; an iotId arriving earlier
        // is dropped, not buffered. Each result carries the current vehicle id, the hardware id
        // and whether editing is allowed.
        viewModel.output.iotId
            .withLatestFrom(viewModel.output.id) { iotId: Pair<String, Boolean>, vehicleId: String -> Triple(vehicleId, iotId.first, iotId.second) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { (vehicleId, hardwareId, showEditIcon) ->
                requireView().findViewById<TextView>(R.id.iotIdTextView).apply {
                    twoLinedText(getString(R.string.vehicle_details_iot_id), hardwareId)
                    setOnLongClickListener(listener)

                    if (showEditIcon) {
                        // Editable: the edit icon goes on the end side and a tap opens the update
                        // dialog with the ids captured from this emission.
                        endDrawable = ContextCompat.getDrawable(requireContext(), R.drawable.ic_edit_24dp)
                        setOnClickListener { displayUpdateHardwareIdDialog(vehicleId, hardwareId) }
                        contentDescription = HARDWARE_ID_WITH_EDIT_ICON
                    } else {
                        // Not editable: the icon is removed and the earlier click listener is
                        // replaced by an empty one, so a tap on a view that was editable before
                        // does nothing.
                        clearDrawables()
                        setOnClickListener {}
                        contentDescription = HARDWARE_ID_WITHOUT_EDIT_ICON
                    }
                }
            }
            .addTo(disposable)

        // Same pattern as the IoT id: the front fork id is shown only after code has emitted, and
        // the latest code is captured into the click listener that opens the report activity.
        viewModel.output.frontForkId
            .withLatestFrom(viewModel.output.code)
            { frontForkId: Pair<String, Boolean>, code: Int ->
                Triple(frontForkId.first, frontForkId.second, code)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { (frontForkId, showEditIcon, code) ->
                requireView().findViewById<TextView>(R.id.frontForkIdTextView).apply {
                    twoLinedText(getString(R.string.front_fork_id_card_title), frontForkId)

                    if (showEditIcon) {
                        // Only the end slot gets the edit icon; start, top and bottom are cleared
                        // by passing null.
                        setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            null,
                            ContextCompat.getDrawable(requireContext(), R.drawable.ic_edit_24dp),
                            null
                        )
                        setOnClickListener { displayFrontForkIdActivity(code, frontForkId) }
                        contentDescription = FRONT_FORK_ID_WITH_EDIT_ICON
                    } else {
                        // Clearing all four slots removes an edit icon left over from an earlier
                        // editable emission.
                        setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
                        setOnClickListener {}
                        contentDescription = FRONT_FORK_ID_WITHOUT_EDIT_ICON
                    }
                }
            }
            .addTo(disposable)

        // The license plate view is made visible on each emission and is not hidden anywhere in
        // this class.
        viewModel.output.licensePlate
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { text ->
                requireView().findViewById<View>(R.id.licensePlateTextView).visibility =
                    View.VISIBLE
                requireView().findViewById<TextView>(R.id.licensePlateTextView).apply {
                    twoLinedText(
                        getString(R.string.vehicle_details_licence_plate),
                        text
                    )
                    setOnLongClickListener(listener)
                }
            }
            .addTo(disposable)

        viewModel.output.backAction
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // Finishes the host activity; if the fragment is already detached, activity is
                // null and nothing happens.
                activity?.finish()
            }
            .addTo(disposable)

        // Subscribed without observeOn, so the toast is built on whatever thread the stream emits
        // on; the emitted text is inserted into the formatted message.
        viewModel.output.textCopied
            .subscribe { text ->
                Toast.makeText(
                    context,
                    context?.getString(R.string.vehicle_details_text_copied, text),
                    Toast.LENGTH_LONG
                ).show()
            }
            .addTo(disposable)

        // Also subscribed without observeOn. Both action containers follow one flag, so they are
        // always shown or hidden together.
        viewModel.output.shouldDisplayIotActionContainers
            .subscribe { shouldBeDisplayed ->
                requireView().findViewById<View>(R.id.primaryIotActionContainer).visibility =
                    if (shouldBeDisplayed) {
                        View.VISIBLE
                    } else View.GONE
                requireView().findViewById<View>(R.id.secondaryIotActionContainer).visibility =
                    if (shouldBeDisplayed) {
                        View.VISIBLE
                    } else View.GONE
            }
            .addTo(disposable)

        viewModel.output.lockUnlockState
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // Each emission carries an icon and a string resource; the icon goes to the start
                // slot and replaces any earlier one.
                requireView().findViewById<TierButton>(R.id.lockUnlockButton).apply {
                    setCompoundDrawablesWithIntrinsicBounds(context.drawable(it.iconResId), null, null, null)
                    text = context.getString(it.stringResId)
                }
            }
            .addTo(disposable)

        // This and the visibility streams below map true to VISIBLE and false to GONE, so hidden
        // buttons and cards take no layout space.
        viewModel.output.shouldDisplayFootpadUnlock
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                requireView().findViewById<View>(R.id.footpadButton).visibility =
                    if (it) View.VISIBLE else View.GONE
            }
            .addTo(disposable)

        viewModel.output.shouldDisplayBatteryEject
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                requireView().findViewById<View>(R.id.batteryEjectButton).visibility =
                    if (it) View.VISIBLE else View.GONE
            }
            .addTo(disposable)

        viewModel.output.shouldDisplayTrunk
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                requireView().findViewById<View>(R.id.trunkButton).visibility =
                    if (it) View.VISIBLE else View.GONE
            }
            .addTo(disposable)

        viewModel.output.shouldDisplayHelmet
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                requireView().findViewById<View>(R.id.helmetButton).visibility =
                    if (it) View.VISIBLE else View.GONE
            }
            .addTo(disposable)

        viewModel.output.shouldDisplayFrontForkIdWarning
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                requireView().findViewById<View>(R.id.frontForkIdWarningCardView).visibility =
                    if (it) View.VISIBLE else View.GONE
            }
            .addTo(disposable)

        viewModel.output.shouldDisplayHardwareIdWarning
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                requireView().findViewById<View>(R.id.hardwareIdWarningCardView).visibility =
                    if (it) View.VISIBLE else View.GONE
            }
            .addTo(disposable)

        viewModel.output.shouldDisplayFrontForkIdCard
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                requireView().findViewById<View>(R.id.frontForkIdCardView).visibility =
                    if (it) View.VISIBLE else View.GONE
            }
            .addTo(disposable)

        viewModel.output.shouldDisplayHardwareId
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // The IoT id view's visibility is driven by this flag alone, separately from the
                // iotId stream that fills its text.
                requireView().findViewById<View>(R.id.iotIdTextView).visibility =
                    if (it) View.VISIBLE else View.GONE
            }
            .addTo(disposable)

        viewModel.output.shouldDisplayIotFirmwareUpdateButton
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                requireView().findViewById<View>(R.id.iotFirmwareUpdateButton).visibility =
                    if (it) View.VISIBLE else View.GONE
            }
            .addTo(disposable)

        viewModel.output.iotFirmwareUpdateSuccess
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // A successful firmware request is reported through the view model's message path,
                // not with a toast here.
                viewModel.displayMessage(R.string.vehicle_details_iot_firmware_update_initiated)
            }
            .addTo(disposable)

        // Loading, location and input wiring run after all output subscriptions and add to the
        // same disposable, so onPause clears them along with the rest.
        handleButtonLoading()
        handleLocation()

        handleInputs()
    }

    /**
     * Used by both the IoT id card and the hardware id warning card.
     */
    private fun displayUpdateHardwareIdDialog(
        vehicleId: String,
        hardwareId: String
    ) {
        HardwareIdUpdateDialogFragment.show(
            childFragmentManager,
            vehicleId,
            hardwareId,
            {
                // On success a reload is requested before the success message is shown; on failure
                // the error is passed on to the view model unchanged.
                viewModel.reloadVehicle()
                viewModel.displayMessage(R.string.update_hardware_id_dialog_result_success)
            },
            {
                viewModel.displayErrorMessage(it)
            }
        )
    }

    /**
     * Opened from the front fork id card and from its warning card; the result comes back in
     * onActivityResult under REQUEST_FRONT_FORK_ID_REPORT.
     */
    private fun displayFrontForkIdActivity(
        code: Int,
        frontForkId: String?
    ) {
        val intent = Intent(requireContext(), FrontForkIdReportActivity::class.java).apply {
            // The extra keys are plain strings, so the receiving activity has to read these same
            // keys.
            putExtra("vehicleCode", code)
            putExtra("frontForkId", frontForkId)
        }
        startActivityForResult(intent, REQUEST_FRONT_FORK_ID_REPORT)
    }

    private fun displayIotIssues(
        errorList: List<Vehicle.IotError>,
        onClickAction: (Vehicle.IotError) -> Unit,
        uiElements: IotErrorUiElements
    ) {
        // Old rows are removed first, so every emission rebuilds the list from scratch instead of
        // appending to it.
        uiElements.container.removeAllViews()
        // An empty list hides the container, label and separator together and adds no rows.
        if (errorList.isEmpty()) {
            uiElements.container.visibility = View.GONE
            uiElements.label.visibility = View.GONE
            uiElements.separator.visibility = View.GONE
            return
        }

        uiElements.container.visibility = View.VISIBLE
        uiElements.label.visibility = View.VISIBLE
        uiElements.separator.visibility = View.VISIBLE

        // One row per issue in list order, e.g. three errors give three rows.
        errorList.forEach { issue ->
            val iotError = IotErrorItem(requireContext())
                .apply {
                    setErrorCode(issue.errorCode)
                    setErrorColor(uiElements.errorColor)
                    setDescription(issue.errorMessage)
                    // throttleFirst passes the first click and drops further clicks for 400 ms,
                    // e.g. taps at 0, 150 and 500 ms open the dialog at 0 and 500 ms only. Each
                    // row's subscription stays in the fragment disposable until onPause clears it.
                    clicks()
                        .throttleFirst(400, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            onClickAction(issue)
                        }
                        .addTo(disposable)
                }
            uiElements.container.addView(iotError)
        }
    }

    /**
     * Errors and warnings open the same dialog layout and differ only in the title and in the
     * color of the error code.
     */
    private fun iotErrorClickAction(iotError:  Vehicle.IotError) {
        val title = getString(R.string.vehicle_details_iot_box_error_dialog_title)
        displayIotErrorDialog(iotError, title, R.color.tierMagenta100)
    }

    private fun iotWarningClickAction(iotWarning:  Vehicle.IotError) {
        val title = getString(R.string.vehicle_details_iot_box_warning_dialog_title)
        displayIotErrorDialog(iotWarning, title, R.color.tierDarkBlue50)
    }

    private fun displayIotErrorDialog(iotError: Vehicle.IotError, title: String, @ColorRes color: Int) {
        // Inflated with a null parent because the AlertDialog provides the window the view is
        // placed in.
        val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_iot_error, null)
        dialogView.findViewById<TextView>(R.id.titleTextView).text = title
        dialogView.findViewById<TextView>(R.id.errorCodeTextView).apply {
            text = iotError.errorCode
            setTextColor(ContextCompat.getColor(requireContext(), color))
        }
        dialogView.findViewById<TextView>(R.id.errorDescriptionTextView).apply {
            // A blank message hides the description line; the error code is always shown.
            visibility = if (iotError.errorMessage.isBlank()) View.GONE else View.VISIBLE
            text = iotError.errorMessage
        }

        // The section is chosen by nullness only: if protection, cause and solution are all null,
        // the placeholder text is shown. Blank but non-null values count as present, e.g.
        // protection "" with the other two null shows the container, and each row then hides
        // itself through the isNullOrBlank checks below.
        when (listOfNotNull(iotError.protection, iotError.cause, iotError.solution).isEmpty()) {
            true -> {
                dialogView.findViewById<View>(R.id.noAdditionalInformationTextView).visibility = View.VISIBLE
                dialogView.findViewById<View>(R.id.additionalInformationContainer).visibility = View.GONE
            }
            false -> {
                dialogView.findViewById<View>(R.id.noAdditionalInformationTextView).visibility = View.GONE
                dialogView.findViewById<View>(R.id.additionalInformationContainer).visibility = View.VISIBLE

                // Each title and its text use the same isNullOrBlank check, so a title never shows
                // without its text.
                dialogView.findViewById<View>(R.id.protectionMechanismTitle).visibility = if (iotError.protection.isNullOrBlank()) View.GONE else View.VISIBLE
                dialogView.findViewById<TextView>(R.id.protectionMechanismTextView).apply {
                    visibility = if (iotError.protection.isNullOrBlank()) View.GONE else View.VISIBLE
                    text = iotError.protection
                }

                dialogView.findViewById<View>(R.id.errorCauseTitle).visibility = if (iotError.cause.isNullOrBlank()) View.GONE else View.VISIBLE
                dialogView.findViewById<TextView>(R.id.errorCauseTextView).apply {
                    visibility = if (iotError.cause.isNullOrBlank()) View.GONE else View.VISIBLE
                    text = iotError.cause
                }

                dialogView.findViewById<View>(R.id.solutionTitle).visibility = if (iotError.solution.isNullOrBlank()) View.GONE else View.VISIBLE
                dialogView.findViewById<TextView>(R.id.solutionTextView).apply {
                    visibility = if (iotError.solution.isNullOrBlank()) View.GONE else View.VISIBLE
                    text = iotError.solution
                }
            }
        }

        // The OK button is part of the custom layout, so it is wired by hand to dismiss the dialog
        // instead of using the builder's buttons.
        val dialog = AlertDialog.Builder(requireContext())
            .setView(dialogView)
            .create()
            .apply {
                dialogView.findViewById<Button>(R.id.okButton).setOnClickListener {
                    dismiss()
                }
            }
        dialog.setOwnerActivity(requireActivity())
        dialog.show()

        // Runs after show, so it acts on a dialog that is already on screen.
        dialog.fitWidthToActivity()
    }

    /**
     * Groups the views and color of one issue section, so displayIotIssues can serve both errors
     * and warnings.
     */
    private data class IotErrorUiElements(
        val container: ViewGroup,
        val label: TextView,
        val separator: View,
        @ColorRes val errorColor: Int
    )

    /**
     * Drives two kinds of loading UI: placeholder shimmers on the info cards and the loading state
     * of each action button.
     */
    private fun handleButtonLoading() {
        /**
         * One shimmer instance is built per call and reused for every container whenever loading
         * turns on.
         */
        val shimmer = shelterShimmer()
        /**
         * All containers start without an effect until the first loading value arrives.
         */
        applyToShimmers { it.setShimmer(null) }

        viewModel.output.loading
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                applyToShimmers { shimmerContainer ->
                    if (it) {
                        shimmerContainer.setShimmer(shimmer)
                        shimmerContainer.startShimmer()
                    } else {
                        // When loading ends the animation is stopped and the shimmer removed,
                        // leaving the containers without an effect.
                        shimmerContainer.stopShimmer()
                        shimmerContainer.setShimmer(null)
                    }
                }
            }.addTo(disposable)

        /**
         * The same emitted value goes to every button together with that button's own LoadType, so
         * setState decides per button what to show.
         */
        viewModel.output.buttonLoading
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                requireView().findViewById<TierButton>(R.id.lockUnlockButton)
                    .setState(it, LockUnlock)

                requireView().findViewById<TierButton>(R.id.flashButton).setState(it, Flash)

                requireView().findViewById<TierButton>(R.id.footpadButton)
                    .setState(it, Footpad)

                requireView().findViewById<TierButton>(R.id.batteryEjectButton)
                    .setState(it, BatteryEject)

                requireView().findViewById<TierButton>(R.id.trunkButton).setState(it, Trunk)

                requireView().findViewById<TierButton>(R.id.helmetButton).setState(it, Helmet)

                requireView().findViewById<TierButton>(R.id.iotFirmwareUpdateButton)
                    .setState(it, IotFirmwareUpdate)
            }
            .addTo(disposable)
    }

    /**
     * Looks up the 13 shimmer containers again on every call and applies the given change to each.
     */
    private fun applyToShimmers(loadingStateModifier: (ShimmerFrameLayout) -> Unit) {
        listOf(
            requireView().findViewById<ShimmerFrameLayout>(R.id.stateShimmerContainer),
            requireView().findViewById<ShimmerFrameLayout>(R.id.modelShimmerContainer),
            requireView().findViewById<ShimmerFrameLayout>(R.id.batteryShimmerContainer),
            requireView().findViewById<ShimmerFrameLayout>(R.id.vehicleDistanceContainer),
            requireView().findViewById<ShimmerFrameLayout>(R.id.frontForkIdShimmerContainer),
            requireView().findViewById<ShimmerFrameLayout>(R.id.iotVendorShimmerContainer),
            requireView().findViewById<ShimmerFrameLayout>(R.id.iotErrorsShimmerContainer),
            requireView().findViewById<ShimmerFrameLayout>(R.id.iotWarningsShimmerContainer),
            requireView().findViewById<ShimmerFrameLayout>(R.id.vehicleCodeShimmerContainer),
            requireView().findViewById<ShimmerFrameLayout>(R.id.vehicleIdShimmerContainer),
            requireView().findViewById<ShimmerFrameLayout>(R.id.vinShimmerContainer),
            requireView().findViewById<ShimmerFrameLayout>(R.id.iotBoxIdShimmerContainer),
            requireView().findViewById<ShimmerFrameLayout>(R.id.licensePlateShimmerContainer)
        ).forEach { frameLayout ->
            loadingStateModifier(frameLayout)
        }
    }

    /**
     * The icon is set once; each emitted string is then parsed as a URI and opened with
     * ACTION_VIEW by whichever app handles it.
     */
    private fun handleLocation() {
        setLocationIcon()
        viewModel.output.shouldDisplayLocation
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                requireContext().startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it)))
            }
            .addTo(disposable)
    }

    /**
     * Shows the installed Google Maps app's icon on the map button, or a bundled map drawable when
     * that package is not installed.
     */
    private fun setLocationIcon() {
        try {
            val applicationIcon =
                requireContext().packageManager.getApplicationIcon("com.google.android.apps.maps")
            requireView().findViewById<ImageView>(R.id.mapsImageView)
                .setImageDrawable(applicationIcon)
        } catch (exception: PackageManager.NameNotFoundException) {
            requireView().findViewById<ImageView>(R.id.mapsImageView)
                .setImageResource(R.drawable.ic_map_24dp)
        }
    }

    /**
     * clear() disposes every subscription made since onResume, so no stream updates views while
     * the fragment is paused.
     */
    override fun onPause() {
        super.onPause()
        disposable.clear()
    }

    /**
     * Shared by the code, id, VIN, IoT id and license plate views. It casts to TextView, so it
     * works only on TextViews, and sends the view's whole text to the copy input. Returning true
     * consumes the long press.
     */
    private val listener = View.OnLongClickListener {
        viewModel.input.copyText.accept((it as TextView).text.toString())
        return@OnLongClickListener true
    }

    /**
     * Forwards button clicks into the view model's input consumers, one input per button.
     */
    private fun handleInputs() {
        requireView().findViewById<View>(R.id.lockUnlockButton)
            .clicks()
            .subscribe(viewModel.input.lockUnlockTapped)
            .addTo(disposable)

        requireView().findViewById<View>(R.id.flashButton)
            .clicks()
            .subscribe(viewModel.input.ringTapped)
            .addTo(disposable)

        requireView().findViewById<View>(R.id.footpadButton)
            .clicks()
            .subscribe(viewModel.input.footpadTapped)
            .addTo(disposable)

        requireView().findViewById<View>(R.id.batteryEjectButton)
            .clicks()
            .subscribe(viewModel.input.batteryEjectTapped)
            .addTo(disposable)

        requireView().findViewById<View>(R.id.trunkButton)
            .clicks()
            .subscribe(viewModel.input.trunkTapped)
            .addTo(disposable)

        requireView().findViewById<View>(R.id.helmetButton)
            .clicks()
            .subscribe(viewModel.input.helmetTapped)
            .addTo(disposable)

        requireView().findViewById<ImageView>(R.id.mapsImageView)
            .clicks()
            .subscribe(viewModel.input.mapTapped)
            .addTo(disposable)

        // Warning card clicks take the latest vehicle; clicks made before any vehicle has been
        // emitted are dropped by withLatestFrom.
        requireView().findViewById<View>(R.id.frontForkIdWarningCardView)
            .clicks()
            .withLatestFrom(viewModel.input.vehicle) { _, vehicle -> vehicle }
            .subscribe {
                displayFrontForkIdActivity(it.vehicleCode, it.frontForkId)
            }
            .addTo(disposable)

        requireView().findViewById<View>(R.id.hardwareIdWarningCardView).clicks()
            .withLatestFrom(viewModel.input.vehicle) { _, vehicle -> vehicle }
            .subscribe { vehicle ->
                displayUpdateHardwareIdDialog(vehicle.vehicleId, vehicle.iotId)
            }
            .addTo(disposable)

        // The firmware update is not sent on tap; a confirmation dialog comes first.
        requireView().findViewById<View>(R.id.iotFirmwareUpdateButton)
            .clicks()
            .subscribe { showIotFirmwareUpdateDialog() }
            .addTo(disposable)
    }

    /**
     * The when is an expression over the enum, so it has to cover each InternalState; adding a new
     * constant stops compilation until a case is added here.
     */
    private fun getStateDisplay(
        state: InternalState
    ): StateDisplay =
        when(state) {
            InternalState.REGISTERED -> StateDisplay(
                R.string.vehicle_state_registered,
                R.drawable.bg_internal_status_registered,
                R.color.white
            )
            InternalState.SCHEDULED_MAINTENANCE -> StateDisplay(
                R.string.vehicle_state_scheduled_maintenance,
                R.drawable.bg_internal_status_scheduled_maintenance,
                R.color.tierDarkBlue100
            )
            InternalState.NEED_TO_REPAIR -> StateDisplay(
                R.string.vehicle_state_need_to_repair,
                R.drawable.bg_internal_status_need_to_repair,
                R.color.white)
            InternalState.OUTFLEETED -> StateDisplay(
                R.string.vehicle_state_outfleeted,
                R.drawable.bg_internal_status_outfleeted,
                R.color.tierDarkBlue50)
            InternalState.OUTFLEETING_REQUEST -> StateDisplay(
                R.string.vehicle_state_outfleeting_requested,
                R.drawable.bg_internal_status_outfleeting_requested,
                R.color.white)
            InternalState.READY_TO_DEPLOY -> StateDisplay(
                R.string.vehicle_state_ready_to_deploy,
                R.drawable.bg_internal_status_ready_to_deploy,
                R.color.white)
            InternalState.UNREGISTERED -> StateDisplay(
                R.string.vehicle_state_unregistered,
                R.drawable.bg_internal_status_unregistered,
                R.color.white
            )
        }

    /**
     * Only the front fork id request is handled; any other result code, such as a cancelled
     * activity, is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            REQUEST_FRONT_FORK_ID_REPORT -> {
                when (resultCode) {
                    FrontForkIdReportActivity.RESULT_FRONT_FORK_ID_REPORT_SUCCESS -> {
                        // On success the vehicle is reloaded and a success message shown; on error
                        // only the error message is shown, with no reload.
                        viewModel.reloadVehicle()
                        viewModel.displayMessage(R.string.front_fork_id_update_success)
                    }
                    FrontForkIdReportActivity.RESULT_FRONT_FORK_ID_REPORT_ERROR -> {
                        viewModel.displayErrorMessage(R.string.front_fork_id_update_error)
                    }
                }
            }

        }
    }

    /**
     * Only the positive button triggers the update, after dismissing the dialog; cancel just
     * dismisses it.
     */
    private fun showIotFirmwareUpdateDialog() {
        AlertDialog
            .Builder(requireContext(), R.style.Shelter_AlertDialog)
            .setTitle(R.string.dialog_iot_firmware_update_title)
            .setMessage(R.string.dialog_iot_firmware_update_message)
            .setPositiveButton(R.string.dialog_iot_firmware_update_positive_button) { dialog, _ ->
                dialog.dismiss()
                viewModel.input.iotFirmwareUpdateTapped.trigger()
            }
            .setNegativeButton(R.string.dialog_button_cancel) { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }
}
