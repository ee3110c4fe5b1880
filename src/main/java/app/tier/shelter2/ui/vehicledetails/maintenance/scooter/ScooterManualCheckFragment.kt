/*
 * Runs the scooter maintenance screen for the first manual check: it shows a briefing text and a
 * list of check items, and passes the vehicle id from the navigation arguments to the view model.
 * Each item the user edits in the list is forwarded to the view model's input. When the view model
 * emits on its `next` output, the fragment navigates to the test drive screen with the emitted id.
 */
package app.tier.shelter2.ui.vehicledetails.maintenance.scooter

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

    class ScooterManualCheckFragment : BaseMaintenanceCheckFragment() {

        override val viewModel: ScooterManualCheckFragmentViewModel by inject()
        private val args: ScooterManualCheckFragmentArgs by navArgs()
        private val adapter = ManualCheck1Adapter()

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            // The vehicle id from the navigation arguments reaches the view model only through
            // this input relay, and it is pushed on every view creation.
            viewModel.input.vehicleId.accept(args.vehicleId)

            (activity as? AppCompatActivity)?.supportActionBar?.apply {
                title = getString(R.string.scooter_maintenance_manual_check_title)
            }

            view.findViewById<TextView>(R.id.descriptionTextView).text =
                getString(R.string.scooter_maintenance_manual_check_briefing)

            view.findViewById<RecyclerView>(R.id.checksRecyclerView).layoutManager = LinearLayoutManager(requireContext())
            view.findViewById<RecyclerView>(R.id.checksRecyclerView).adapter = adapter
        }

        override fun onResume() {
            super.onResume()

            // This subscription is made in onResume and disposed on pause. A `next` emission while
            // the fragment is paused therefore causes no navigation, and each resume adds one
            // fresh subscription.
            viewModel.output.next
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    navigateTo(
                        ScooterManualCheckFragmentDirections.actionToTestDriveFragment(it)
                    )
                }
                .disposeOnPause()
        }

        /**
         * Each call replaces both the list data and the change callback, so only the latest lambda
         * forwards edited items to the view model.
         */
        override fun onMaintenanceChecksLoaded(checks: List<MaintenanceProcess>) {
            adapter.setDataSource(checks)
            adapter.onItemChangedAction = {
                viewModel.input.updatedMaintenanceProcess.accept(it)
            }
        }
    }
