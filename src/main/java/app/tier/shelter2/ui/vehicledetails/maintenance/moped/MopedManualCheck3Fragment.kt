/*
 * Shows the third manual check of moped maintenance as a list and opens the summary when the view
 * model says to. The vehicle id from the navigation arguments goes into the view model's input
 * when the view is built. Loaded checks arrive through onMaintenanceChecksLoaded and fill the
 * adapter, and each item edit goes back to the view model as an input. Each vehicle id on the next
 * output opens the summary with INVALID_MAINTENANCE_ID.
 */
package app.tier.shelter2.ui.vehicledetails.maintenance.moped

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.tier.shelter2.R
import app.tier.shelter2.model.MaintenanceProcess
import app.tier.shelter2.ui.vehicledetails.maintenance.ManualCheck3Adapter
import app.tier.shelter2.ui.vehicledetails.maintenance.base.BaseMaintenanceCheckFragment
import app.tier.shelter2.utils.INVALID_MAINTENANCE_ID
import app.tier.shelter2.utils.navigateTo

import io.reactivex.android.schedulers.AndroidSchedulers

import org.koin.android.ext.android.inject

class MopedManualCheck3Fragment : BaseMaintenanceCheckFragment() {

    override val viewModel: MopedManualCheck3FragmentViewModel by inject()
    private val args: MopedManualCheck3FragmentArgs by navArgs()

    private val adapter = ManualCheck3Adapter()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        args.vehicleId?.let {
            viewModel.input.vehicleId.accept(it)
        } ?: activity?.finish()

        (activity as? AppCompatActivity)?.supportActionBar?.let {
            it.title = getString(R.string.moped_maintenance_manual_check_3_title)
        }

        view.findViewById<RecyclerView>(R.id.checksRecyclerView).layoutManager = LinearLayoutManager(requireContext())
        view.findViewById<RecyclerView>(R.id.checksRecyclerView).adapter = adapter
        view.findViewById<TextView>(R.id.descriptionTextView).text = getString(R.string.moped_maintenance_manual_check_3_briefing)
    }

    override fun onResume() {
        super.onResume()

        // The subscription is made in onResume and handed to disposeOnPause, so each resume
        // creates a new one. observeOn moves the navigation onto the main thread.
        viewModel.output.next
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                navigateTo(MopedManualCheck3FragmentDirections.actionToSummaryMainFragment(vehicleId = it, maintenanceId = INVALID_MAINTENANCE_ID))
            }.also { disposeOnPause(it) }
    }

    override fun onMaintenanceChecksLoaded(checks: List<MaintenanceProcess>) {
        adapter.setDataSource(checks)
        // This callback is set after the data, and each item change the adapter reports is
        // forwarded as an updatedMaintenanceProcess input.
        adapter.onItemChangedAction = {
            viewModel.input.updatedMaintenanceProcess.accept(it)
        }
    }
}
