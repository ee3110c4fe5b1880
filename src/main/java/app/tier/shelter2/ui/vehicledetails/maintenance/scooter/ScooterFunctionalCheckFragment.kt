/*
 * Shows the scooter functional checks for the vehicle named in the navigation arguments and moves
 * on to the manual check when the view model asks. onViewCreated passes the vehicleId to the view
 * model and sets up the title, briefing and list. Checks that arrive through
 * onMaintenanceChecksLoaded fill the adapter, and each edited item is sent back to the view model.
 * From resume until pause, output.next drives navigation. Home and back both open the host
 * activity's quit dialog.
 */
package app.tier.shelter2.ui.vehicledetails.maintenance.scooter

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.tier.shelter2.R
import app.tier.shelter2.model.MaintenanceProcess
import app.tier.shelter2.ui.vehicledetails.maintenance.FunctionalCheckAdapter
import app.tier.shelter2.ui.vehicledetails.maintenance.base.BaseMaintenanceCheckFragment
import app.tier.shelter2.utils.navigateTo

import io.reactivex.android.schedulers.AndroidSchedulers

import org.koin.android.ext.android.inject

class ScooterFunctionalCheckFragment : BaseMaintenanceCheckFragment() {

    override val viewModel: ScooterFunctionalCheckFragmentViewModel by inject()

    private val args: ScooterFunctionalCheckFragmentArgs by navArgs()

    private val adapter = FunctionalCheckAdapter()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // navArgs builds this through ScooterFunctionalCheckFragmentArgs.fromBundle, which throws
        // if vehicleId is missing or null.
        viewModel.input.vehicleId.accept(args.vehicleId)

        (activity as? AppCompatActivity)?.supportActionBar?.apply {
            title = getString(R.string.scooter_maintenance_functional_check_title)
        }

        requireView()
            .findViewById<TextView>(R.id.descriptionTextView).text = getString(R.string.scooter_maintenance_functional_check_briefing)

        requireView()
            .findViewById<RecyclerView>(R.id.checksRecyclerView).apply {
                layoutManager = LinearLayoutManager(requireContext())
                // The label is required here: inside apply, a bare adapter would mean the
                // RecyclerView's own property.
                adapter = this@ScooterFunctionalCheckFragment.adapter
            }
    }

    override fun onResume() {
        super.onResume()

        disposeOnPause(
            viewModel.output.next
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    navigateTo(ScooterFunctionalCheckFragmentDirections.actionToManualCheckFragment(it))
                }
        )
    }

    override fun onMaintenanceChecksLoaded(checks: List<MaintenanceProcess>) {
        adapter.setDataSource(checks)
        // Edits reach the view model through updatedMaintenanceProcess, which feeds them back into
        // the maintenance flow.
        adapter.onItemChangedAction = { viewModel.input.updatedMaintenanceProcess.accept(it) }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // If the host is not a ScooterMaintenanceActivity, no dialog appears, but true is
            // still returned, so the up action is consumed anyway.
            android.R.id.home -> (activity as? ScooterMaintenanceActivity)?.showQuitDialog()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onBackPressed(): Boolean {
        (activity as? ScooterMaintenanceActivity)?.showQuitDialog()
        // True is returned in every case, even when no quit dialog could be shown.
        return true
    }

}
