/*
 * Shows the second manual maintenance step for a moped as a list of checks the user can edit. It
 * moves on to the third step once the view model reports this one done. onViewCreated feeds the
 * vehicle id from the navigation arguments into the view model input. Loaded checks arrive through
 * onMaintenanceChecksLoaded, which fills the adapter and routes each edited item back into the
 * view model. onResume listens on the output next stream and navigates with the id that stream
 * emits.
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
import app.tier.shelter2.ui.vehicledetails.maintenance.ManualCheck2Adapter
import app.tier.shelter2.ui.vehicledetails.maintenance.base.BaseMaintenanceCheckFragment
import app.tier.shelter2.utils.navigateTo

import io.reactivex.android.schedulers.AndroidSchedulers

import org.koin.android.ext.android.inject

class MopedManualCheck2Fragment : BaseMaintenanceCheckFragment() {
    override val viewModel: MopedManualCheck2FragmentViewModel by inject()

    private val args: MopedManualCheck2FragmentArgs by navArgs()
    private val adapter = ManualCheck2Adapter()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val vehicleId = args.vehicleId
        if (vehicleId != null) {
            viewModel.input.vehicleId.accept(vehicleId)
        } else {
            // Without a vehicle there is nothing to check
            activity?.finish()
        }
        (activity as? AppCompatActivity)?.supportActionBar?.title =
                getString(R.string.moped_maintenance_manual_check_2_title)

        getView()!!.findViewById<RecyclerView>(R.id.checksRecyclerView).layoutManager =
                LinearLayoutManager(requireContext())
        getView()!!.findViewById<RecyclerView>(R.id.checksRecyclerView).adapter = adapter
        getView()!!.findViewById<TextView>(R.id.descriptionTextView).text =
                getString(R.string.moped_maintenance_manual_check_2_briefing)
    }

    override fun onResume() {
        super.onResume()
        // A new subscription is made on every resume and handed to disposeOnPause. observeOn runs
        // the navigation call on the main thread, whichever thread next emits on.
        viewModel.output.next
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { vehicleId ->
                    navigateTo(
                        MopedManualCheck2FragmentDirections
                                .actionToManualCheck3Fragment(vehicleId)
                    )
                }
                .disposeOnPause()
    }

    override fun onMaintenanceChecksLoaded(checks: List<MaintenanceProcess>) {
        adapter.setDataSource(checks)
        // Set after the data source. The adapter calls this with an item and a new measured value,
        // and the view model checks the value through the use case.
        adapter.validateMeasure = viewModel::validateMeasure
        adapter.onItemChangedAction = {
            viewModel.input.updatedMaintenanceProcess.accept(it)
        }
    }
}
