/*
 * Shows the first screen of scooter maintenance. It hands the vehicle from the navigation
 * arguments to the view model, then wires the screen to the view model's outputs. Subscriptions
 * are made in onResume and passed to disposeOnPause, so they are set up again each time the
 * fragment resumes. Button clicks go into beginMaintenanceTapped. The outputs fill the
 * traveled-minutes and model rows, switch the button's loading state, navigate to the functional
 * check with a vehicle id, or end the host activity with an error.
 */
package app.tier.shelter2.ui.vehicledetails.maintenance.scooter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.tier.shelter2.R
import app.tier.shelter2.ui.base.BaseFragment
import app.tier.shelter2.ui.component.TierButton
import app.tier.shelter2.utils.INVALID_RIDE_MINUTES
import app.tier.shelter2.utils.navigateTo
import app.tier.shelter2.utils.twoLinedText
import com.jakewharton.rxbinding3.view.clicks
import io.reactivex.android.schedulers.AndroidSchedulers
import org.koin.android.ext.android.inject
import androidx.navigation.fragment.navArgs

/**
 * Initial fragment to start maintenance process for scooters
 */
class ScooterWelcomeFragment: BaseFragment() {

    /**
     * Koin resolves the view model lazily, on first access.
     */
    override val viewModel: ScooterWelcomeFragmentViewModel by inject()
    /**
     * Read lazily from the fragment's arguments; ScooterWelcomeFragmentArgs.fromBundle throws if
     * the vehicle is missing or null.
     */
    private val args: ScooterWelcomeFragmentArgs by navArgs()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_scooter_maintenance_welcome, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This runs in onViewCreated, so the vehicle is pushed into the input before onResume
        // subscribes to any output.
        viewModel.input.vehicle.accept(args.vehicle)
        ( activity as? AppCompatActivity)?.supportActionBar?.title = getString(R.string.scooter_maintenance_welcome_title)
    }

    override fun onResume() {
        super.onResume()

        // The raw click stream feeds the view model input directly; this fragment does no
        // debouncing.
        requireView().findViewById<View>(R.id.beginMaintenanceButton).clicks()
            .subscribe(viewModel.input.beginMaintenanceTapped)
            .disposeOnPause()

        viewModel.output.traveledMinutes
            .subscribe { traveledMinutes ->
                val minutesString =  when(traveledMinutes) {
                    // The INVALID_RIDE_MINUTES sentinel shows the generic "not available" text
                    // instead of a formatted minute count.
                    INVALID_RIDE_MINUTES -> getString(R.string.global_not_available)
                    else -> getString(R.string.scooter_maintenance_welcome_traveled_minutes,
                        traveledMinutes)
                }
                // The row gets a fixed title line and the computed value line.
                requireView().findViewById<TextView>(R.id.traveledMinutesTextView)
                    .twoLinedText(getString(R.string.scooter_maintenance_welcome_traveled_minutes_title),
                        minutesString)
            }
            .disposeOnPause()

        viewModel.output.vehicleModel
            .subscribe { model ->
                requireView().findViewById<TextView>(R.id.modelTextView)
                    .twoLinedText(getString(R.string.vehicle_details_model),
                        model)
            }
            .disposeOnPause()

        // observeOn moves navigation onto the main thread. The emitted vehicle id becomes the
        // functional check's argument.
        viewModel.output.beginMaintenance
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { vehicleId ->
                navigateTo(ScooterWelcomeFragmentDirections.actionToFunctionalCheckFragment(vehicleId))
            }
           .disposeOnPause()

        // Any error closes the host through finishWithError. If the host is not a
        // ScooterMaintenanceActivity, the error is ignored.
        viewModel.output.error
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                (activity as? ScooterMaintenanceActivity)?.finishWithError()
            }
            .disposeOnPause()

        viewModel.output.loading
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { isLoading ->
                requireView().findViewById<TierButton>(R.id.beginMaintenanceButton).isLoading = isLoading
            }
            .disposeOnPause()
    }

    /**
     * Returns true even when the cast fails, so back is always consumed here and never reaches
     * default handling.
     */
    override fun onBackPressed(): Boolean {
        (activity as? ScooterMaintenanceActivity)?.finishWithCancel()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar home button cancels like back does; every other item falls through to the
        // superclass.
        when (item.itemId) {
            android.R.id.home -> {
                (activity as? ScooterMaintenanceActivity)?.finishWithCancel()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
