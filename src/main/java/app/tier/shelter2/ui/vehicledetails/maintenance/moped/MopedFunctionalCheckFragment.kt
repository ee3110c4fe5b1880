/*
 * Shows the moped functional checks as a list and moves the user on to the first manual check. On
 * view creation it passes the vehicle id from the navigation arguments to the view model, sets the
 * toolbar title and sets up the list. The base class delivers loaded checks through
 * onMaintenanceChecksLoaded, and each edited item goes back to the view model. The view model's
 * next output triggers navigation while the fragment is resumed. Up and back both open the host
 * activity's quit dialog instead of leaving the screen.
 */
package app.tier.shelter2.ui.vehicledetails.maintenance.moped

import android.os.Bundle
import android.view.MenuItem
import android.view.View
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

class MopedFunctionalCheckFragment : BaseMaintenanceCheckFragment() {


    override val viewModel: MopedFunctionalCheckFragmentViewModel by inject()
    private val args: MopedFunctionalCheckFragmentArgs by navArgs()
    private val adapter = FunctionalCheckAdapter()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        when (val vehicleId = args.vehicleId) {
            null -> activity?.finish()
            else -> viewModel.input.vehicleId.accept(vehicleId)
        }
        (activity as? AppCompatActivity)?.supportActionBar?.title = getString(R.string.moped_maintenance_functional_check_title)
        requireView().findViewById<RecyclerView>(R.id.checksRecyclerView).layoutManager =
            LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.checksRecyclerView).adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        // The subscription is registered through disposeOnPause and made again on each resume.
        // Each emitted value is the vehicle id handed to the first manual check.
        disposeOnPause(viewModel.output.next.observeOn(AndroidSchedulers.mainThread()).subscribe {
            navigateTo(MopedFunctionalCheckFragmentDirections.actionToManualCheck1Fragment(it))
        })
    }

    override fun onMaintenanceChecksLoaded(checks: List<MaintenanceProcess>) {
        adapter.setDataSource(checks)
        // The callback is replaced on every load, so edits are forwarded through the latest
        // assignment.
        adapter.onItemChangedAction = {
            viewModel.input.updatedMaintenanceProcess.accept(it)
        }
    }

    /**
     * Up is consumed even when the host is not a MopedMaintenanceActivity, in which case nothing
     * is shown.
     */
    override fun onOptionsItemSelected(item: MenuItem) = if (item.itemId == android.R.id.home) {
        (activity as? MopedMaintenanceActivity)?.showQuitDialog()
        true
    } else {
        super.onOptionsItemSelected(item)
    }

    override fun onBackPressed(): Boolean {
        (activity as? MopedMaintenanceActivity)?.showQuitDialog()
        return true
    }
}
