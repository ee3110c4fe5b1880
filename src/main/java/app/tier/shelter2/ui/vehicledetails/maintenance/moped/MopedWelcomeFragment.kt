/*
 * Drives the moped maintenance welcome screen. The vehicle from the navigation arguments is pushed
 * into the view model's input once the view exists, and the screen then only reflects the view
 * model's outputs. On every resume the fragment wires the begin button's clicks into the input. It
 * also subscribes to the mileage, model, loading, error and begin-maintenance streams and passes
 * each subscription to disposeOnPause. A begin-maintenance emission opens the functional check
 * with the emitted value, while an error, a back press or the home button ends the hosting
 * MopedMaintenanceActivity.
 */
package app.tier.shelter2.ui.vehicledetails.maintenance.moped

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.navArgs

import app.tier.shelter2.R
import app.tier.shelter2.ui.base.BaseFragment
import app.tier.shelter2.utils.INVALID_MILEAGE
import app.tier.shelter2.utils.navigateTo
import app.tier.shelter2.utils.twoLinedText

import com.jakewharton.rxbinding3.view.clicks

import io.reactivex.android.schedulers.AndroidSchedulers

import kotlinx.android.synthetic.main.fragment_moped_maintenance_welcome.*

import org.koin.android.ext.android.inject

class MopedWelcomeFragment : BaseFragment() {
    override val viewModel: MopedWelcomeFragmentViewModel by inject()
    private val args: MopedWelcomeFragmentArgs by navArgs()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_moped_maintenance_welcome, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This runs in onViewCreated rather than onResume, so the vehicle is handed to the view
        // model once per created view and not again on every resume.
        viewModel.input.vehicle.accept(args.vehicle)
        (this.activity as? AppCompatActivity)?.supportActionBar?.title =
            getString(R.string.moped_maintenance_welcome_title)
    }

    override fun onResume() {
        super.onResume()

        beginMaintenanceButton.clicks()
            .subscribe(viewModel.input.beginMaintenanceTapped)
            .disposeOnPause()

        // A mileage equal to the INVALID_MILEAGE sentinel shows the generic not-available text.
        // Any other value is shown as whole kilometres, with toInt() truncating a fractional
        // reading, so 1234.7 shows as 1234.
        viewModel.output.mileage.subscribe { mileage ->
            val mileageString = if (mileage != INVALID_MILEAGE) {
                getString(R.string.moped_maintenance_welcome_mileage_km, mileage.toInt())
            } else {
                getString(R.string.global_not_available)
            }
            mileageTextView.twoLinedText(
                getString(R.string.moped_maintenance_welcome_mileage_title),
                mileageString
            )
        }.disposeOnPause()

        viewModel.output.vehicleModel.subscribe {
            modelTextView.twoLinedText(
                getString(R.string.moped_maintenance_welcome_model_title),
                it
            )
        }.disposeOnPause()

        viewModel.output.beginMaintenance
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // The value emitted by beginMaintenance becomes the vehicleId argument of the
                // functional check screen.
                navigateTo(
                    MopedWelcomeFragmentDirections.actionToFunctionalCheckFragment(it)
                )
            }
            .disposeOnPause()

        viewModel.output.error
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                (this.activity as? MopedMaintenanceActivity)?.finishWithError()
            }
            .disposeOnPause()

        // Each true or false from the view model switches the begin button's loading state on the
        // main thread.
        viewModel.output.loading
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                beginMaintenanceButton.isLoading = it
            }
            .disposeOnPause()
    }

    /**
     * Back is routed to finishWithCancel on the host. If the host is not a
     * MopedMaintenanceActivity, the as? cast gives null and nothing is finished, yet true is still
     * returned.
     */
    override fun onBackPressed(): Boolean {
        (this.activity as? MopedMaintenanceActivity)?.finishWithCancel()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The action bar's home button ends the flow the same way a back press does.
            android.R.id.home -> {
                (this.activity as? MopedMaintenanceActivity)?.finishWithCancel()
                true
            }
            else ->
                super.onOptionsItemSelected(item)
        }
    }

}
