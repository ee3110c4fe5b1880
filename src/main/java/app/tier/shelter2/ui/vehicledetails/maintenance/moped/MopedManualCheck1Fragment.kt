/*
 * Shows the first manual maintenance checklist for a moped. It passes the vehicle id from the
 * navigation arguments into the injected view model and fills a list with the checks it receives
 * through the override hook. Each edited item goes back to the view model. While the screen is
 * resumed, it listens to the view model's next stream and opens the second manual check with the
 * emitted id.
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
import app.tier.shelter2.ui.vehicledetails.maintenance.ManualCheck1Adapter
import app.tier.shelter2.ui.vehicledetails.maintenance.base.BaseMaintenanceCheckFragment
import app.tier.shelter2.utils.navigateTo

import io.reactivex.android.schedulers.AndroidSchedulers

import org.koin.android.ext.android.inject

class MopedManualCheck1Fragment : BaseMaintenanceCheckFragment() {

    /**
     * Overrides the base fragment's view model, so the shared check logic runs against this
     * moped-specific subclass, which Koin supplies.
     */
    override val viewModel: MopedManualCheck1FragmentViewModel by inject()
    private val args: MopedManualCheck1FragmentArgs by navArgs()
    /**
     * Created once per fragment instance and reattached to the list each time the view is created.
     */
    private val adapter = ManualCheck1Adapter()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        args.vehicleId?.let {
            // Feeds the id into the view model's input relay; everything the screen later shows
            // depends on this value.
            viewModel.input.vehicleId.accept(it)
        } ?: run {
            // No vehicle id? Then there is nothing to show.
            activity?.finish()
        }

        (activity as? AppCompatActivity)?.supportActionBar?.title = getString(R.string.moped_maintenance_manual_check_1_title)
        // The list lays out no rows until it has a layout manager.
        view.findViewById<RecyclerView>(R.id.checksRecyclerView).layoutManager = LinearLayoutManager(requireContext())
        view.findViewById<RecyclerView>(R.id.checksRecyclerView).adapter = adapter
        view.findViewById<TextView>(R.id.descriptionTextView).text = getString(R.string.moped_maintenance_manual_check_1_briefing)
    }

    override fun onResume() {
        super.onResume()
        // Subscribing on resume and disposing on pause stops navigation from firing while paused.
        // It also stops subscriptions piling up across resumes.
        viewModel.output.next
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { navigateTo(MopedManualCheck1FragmentDirections.actionToManualCheck2Fragment(it)) }
                .disposeOnPause()
    }

    override fun onMaintenanceChecksLoaded(checks: List<MaintenanceProcess>) {
        adapter.setDataSource(checks)
        // Every row change is forwarded as an updated process to the view model's input.
        adapter.onItemChangedAction = { viewModel.input.updatedMaintenanceProcess.accept(it) }
    }
}
