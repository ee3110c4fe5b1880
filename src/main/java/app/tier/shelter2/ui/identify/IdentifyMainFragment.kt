/*
 * Hosts a two-page pager, with a QR scanner and a typed-code page, and reacts to identification
 * outcomes published by a view model taken from a Koin scope. Page selections and each resume push
 * the current page index into the view model's input. On every resume the fragment subscribes to
 * the output streams for success, battery details, progress, errors, registration confirmation and
 * keyboard visibility, and these subscriptions are disposed on pause. Battery ids open
 * BatteryDetailsActivity for a result, which is reported by snackbar. The scope is opened when the
 * fragment is constructed and closed in onDestroyView.
 */
package app.tier.shelter2.ui.identify

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import app.tier.shelter2.R
import app.tier.shelter2.exception.IdentificationError
import app.tier.shelter2.ui.base.BaseFragment
import app.tier.shelter2.ui.batterydetails.BatteryDetailsActivity
import app.tier.shelter2.utils.color
import app.tier.shelter2.utils.hideKeyboardAndClearFocus
import app.tier.shelter2.utils.isNetworkConnectionAvailable
import app.tier.shelter2.utils.navigateTo
import app.tier.shelter2.utils.showErrorSnackbar
import app.tier.shelter2.utils.showKeyboardAndRequestFocus
import app.tier.shelter2.utils.showSnackbar

import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout

import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlin.LazyThreadSafetyMode

import org.koin.android.ext.android.getKoin
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

class IdentifyMainFragment : BaseFragment() {

    companion object {
        /**
         * Id and qualifier of the Koin scope; getOrCreateScope with the same id returns the scope
         * already open under it instead of building a second one.
         */
        const val IDENTIFY_SCOPE_ID = "IdentifyMainFragment"
        const val IDENTIFY_SCOPE_QUALIFIER = "identifyScope"

        /**
         * Milliseconds of quiet required before a keyboard visibility value is passed on.
         */
        private const val KEYBOARD_TIMEOUT = 200L
        /**
         * Matched in onActivityResult to recognise the result coming back from
         * BatteryDetailsActivity.
         */
        private const val REQUEST_BATTERY_DETAILS = 0
    }

    /**
     * Created when the fragment is constructed, before any view exists, and closed in
     * onDestroyView.
     */
    private val identifyScope: Scope = getKoin().getOrCreateScope(IDENTIFY_SCOPE_ID, named(IDENTIFY_SCOPE_QUALIFIER))

    /**
     * Resolved on first access from the scope; SYNCHRONIZED ensures concurrent first accesses get
     * one instance.
     */
    override val viewModel: IdentifyViewModel by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { identifyScope.get<IdentifyViewModel>() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.fragment_identify_main, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(
                requireView().findViewById(R.id.viewPager)
        )

        requireView().findViewById<TabLayout>(R.id.tabLayout).setBackgroundColor(
                view.context.color(R.color.tierGreen100)
        )
        requireView().findViewById<TabLayout>(R.id.tabLayout).setTabTextColors(
                view.context.color(R.color.tierGreen30),
                view.context.color(R.color.white)
        )

        // Only onPageSelected is used; each newly selected index is forwarded to the view model.
        requireView().findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                viewModel.input.page.accept(position)
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })

        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page reaches RESUMED, so the
        // scanner page is not resumed while the code page is shown.
        requireView().findViewById<ViewPager>(R.id.viewPager).adapter = object : FragmentStatePagerAdapter(childFragmentManager, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

            // Position 0 gives the scanner and any other position the input page; with a count of
            // 2 that is position 1.
            override fun getItem(position: Int): Fragment =
                    if (position == 0) IdentifyScannerFragment() else IdentifyInputFragment()

            override fun getPageTitle(position: Int): CharSequence? =
                    getString(if (position == 0) R.string.identify_scan_qr else R.string.identify_enter_code)

            override fun getCount(): Int = 2
        }
    }

    override fun onResume() {
        super.onResume()

        // The scanned or typed code is saved to history before navigating to the vehicle details
        // screen.
        viewModel.output.success.subscribe { vehicle ->
            viewModel.input.saveToHistory.accept(vehicle.vehicleCode.toString())
            navigateTo(IdentifyMainFragmentDirections.actionToVehicleDetailsActivity(vehicle, true))
        }.disposeOnPause()

        viewModel.output.showBatteryDetails
                .subscribe { batteryId ->
                    val intent = Intent(requireContext(), BatteryDetailsActivity::class.java)
                    intent.putExtra(BatteryDetailsActivity.EXTRA_BATTERY_ID, batteryId)
                    // Started for a result so the outcome returns to onActivityResult under
                    // REQUEST_BATTERY_DETAILS.
                    startActivityForResult(intent, REQUEST_BATTERY_DETAILS)
                }
                .disposeOnPause()

        // GONE rather than INVISIBLE, so the overlay takes no layout space when idle.
        viewModel.output.progress.subscribe { inProgress ->
            requireView().findViewById<View>(R.id.progressLayout).visibility =
                    if (inProgress) View.VISIBLE else View.GONE
        }.disposeOnPause()

        viewModel.output.error.subscribe { error ->
            handleIdentificationError(error)
        }.disposeOnPause()

        viewModel.output.confirmRegistration.subscribe { vehicleId ->
            confirmRegistration(vehicleId)
        }.disposeOnPause()

        // distinctUntilChanged drops repeated values, and throttleWithTimeout emits only the last
        // value after 200 ms without a newer one. For example, true then false within 100 ms
        // yields only false. The throttle emits off the main thread, so observeOn must come before
        // the subscriber touches views.
        viewModel.output.keyboardVisible
                .distinctUntilChanged()
                .throttleWithTimeout(KEYBOARD_TIMEOUT, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { visible ->
                    // The field is on the type page, which the pager may not have created yet.
                    if (visible) {
                        requireView().findViewById<EditText?>(R.id.inputEditText)?.showKeyboardAndRequestFocus()
                    } else {
                        requireView().findViewById<EditText?>(R.id.inputEditText)?.hideKeyboardAndClearFocus()
                    }
                }
                .disposeOnPause()

        val currentPage = requireView().findViewById<ViewPager>(R.id.viewPager).currentItem // re-emit the current page on resume
        // The page listener fires only on changes, so without this the view model would not learn
        // the page shown after a pause.
        viewModel.input.page.accept(currentPage)

        (activity as? AppCompatActivity)?.supportActionBar?.setTitle(R.string.identify_title)
    }

    /**
     * Maps each error type to its UI: snackbars for most types, a dialog for EmptyIotId, and
     * nothing for the remaining types.
     */
    private fun handleIdentificationError(error: IdentificationError) {
        when (error) {
            is IdentificationError.VehicleNotFound -> {
                requireView().findViewById<View>(R.id.viewPager).showErrorSnackbar(R.string.identify_vehicle_not_found, Snackbar.LENGTH_SHORT)
            }
            is IdentificationError.Other -> {
                // When there is no network connection, no snackbar is shown here for Other.
                if (requireView().findViewById<ViewPager>(R.id.viewPager).context.isNetworkConnectionAvailable()) {
                    requireView().findViewById<View>(R.id.viewPager).showErrorSnackbar(R.string.error_not_specified, Snackbar.LENGTH_SHORT)
                }
            }
            is IdentificationError.ForbiddenState -> {
                // The state text is lowercased with the device's default locale before it is
                // inserted into the message.
                requireView().findViewById<View>(R.id.viewPager).showErrorSnackbar(getString(R.string.identify_error_forbidden_state, error.state.state.lowercase(Locale.getDefault())), Snackbar.LENGTH_SHORT)
            }
            is IdentificationError.EmptyIotId -> {
                // A dialog rather than a snackbar; the OK button has no listener and only closes
                // it.
                AlertDialog.Builder(requireContext())
                    .setTitle(R.string.identify_error_iot_title)
                    .setMessage(R.string.identify_error_iot_message)
                    .setPositiveButton(R.string.dialog_button_ok, null)
                    .show()
            }
            is IdentificationError.UnknownQrCode -> {
                requireView().findViewById<View>(R.id.viewPager).showErrorSnackbar(R.string.identify_error_unknown_qr_code, Snackbar.LENGTH_SHORT)
            }
            is IdentificationError.UnknownModel -> {
                requireView().findViewById<View>(R.id.viewPager).showErrorSnackbar(R.string.identify_error_unknown_model, Snackbar.LENGTH_SHORT)
            }
            // The input page shows CodeError itself; None clears the error.
            else -> Unit
        }
    }

    /**
     * Registration is sent only after the user confirms; the negative button closes the dialog
     * without sending anything.
     */
    private fun confirmRegistration(vehicleId: String) {
        // activity!! throws if the fragment is no longer attached when the confirmation stream
        // emits.
        AlertDialog.Builder(activity!!)
                .setMessage(R.string.identify_register_confirmation_message)
                .setPositiveButton(R.string.identify_register_confirmation_yes) { dialogInterface, _ ->
                    viewModel.input.registerVehicle.accept(vehicleId)
                    dialogInterface.dismiss() }
                .setNegativeButton(R.string.identify_register_confirmation_no, null)
                .show()
    }

    override fun onDestroyView() {
        // Closing the scope releases the instances it holds; a newly constructed fragment opens a
        // fresh one.
        identifyScope.close()
        super.onDestroyView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only the battery-details request is handled; any other request code is ignored.
        when (requestCode) {
            REQUEST_BATTERY_DETAILS -> {
                // result codes set by BatteryDetailsActivity
                when (resultCode) {
                    BatteryDetailsActivity.RESULT_SUCCESS -> {
                        // The safe call skips the snackbar if the view has already been destroyed.
                        view?.showSnackbar(R.string.battery_details_success, Snackbar.LENGTH_SHORT)
                    }
                    BatteryDetailsActivity.RESULT_ERROR -> {
                        view?.showErrorSnackbar(R.string.battery_details_error, Snackbar.LENGTH_SHORT)
                    }
                }
            }
        }
    }
}
