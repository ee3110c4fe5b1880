/*
 * Shows one step of the scooter maintenance flow and wires it to its view model: the vehicle id
 * from the navigation arguments goes in as input, and the next-button state, loading, error and
 * next outputs come back to drive the views and navigation. Output subscriptions are created in
 * onResume and disposed on pause, so they are rebuilt on each resume. Next clicks go to the view
 * model, and only its next output moves to the summary screen. Error and quit are passed to the
 * hosting activity only when it is a ScooterMaintenanceActivity.
 */
package app.tier.shelter2.ui.vehicledetails.maintenance.scooter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.navArgs
import app.tier.shelter2.R
import app.tier.shelter2.ui.base.BaseFragment
import app.tier.shelter2.utils.INVALID_MAINTENANCE_ID
import app.tier.shelter2.utils.navigateBack
import app.tier.shelter2.utils.navigateTo
import com.jakewharton.rxbinding3.view.clicks
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.fragment_scooter_maintenance_test_drive.*
import org.koin.android.ext.android.inject

class ScooterTestDriveFragment: BaseFragment() {

  override val viewModel: ScooterTestDriveFragmentViewModel by inject()
  /**
   * Read lazily from the fragment's arguments; construction fails through fromBundle if vehicleId
   * is absent or null.
   */
  private val args: ScooterTestDriveFragmentArgs by navArgs()

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ) = inflater.inflate(R.layout.fragment_scooter_maintenance_test_drive, container, false)

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // Runs on each view creation and before onResume, so the view model has the id before any
    // output is observed.
    viewModel.input.vehicleId.accept(args.vehicleId)
    (activity as? AppCompatActivity)?.supportActionBar?.title =
      getString(R.string.scooter_maintenance_test_drive_title)
  }

  override fun onResume() {
    super.onResume()

    // The button stays in whatever state the layout gives it until this output first emits.
    viewModel.output
      .shouldEnableNextButton
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe { nextButton.isEnabled = it }
      .disposeOnPause()

    viewModel.output
      .error
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe { (activity as? ScooterMaintenanceActivity)?.finishWithError() }
      .disposeOnPause()

    viewModel.output
      .loading
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe { loading ->
        progressBar.visibility = if (loading) View.VISIBLE else View.GONE
        // The progress bar and the test-drive views are always shown one at a time.
        testDriveViews.visibility = if (loading) View.GONE else View.VISIBLE
      }
      .disposeOnPause()

    viewModel.output
      .next
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe { vehicleId ->
        navigateTo(
          ScooterTestDriveFragmentDirections
            .actionToSummaryMainFragment(
              openedFromHistory = false,
              vehicleId = vehicleId,
              maintenanceId = INVALID_MAINTENANCE_ID
            )
        )
      }
      .disposeOnPause()

    nextButton
      .clicks()
      .subscribe(viewModel.input.nextPressed)
      .disposeOnPause()

    quitButton
      .clicks()
      .subscribe { (activity as? ScooterMaintenanceActivity)?.showQuitDialog() }
      .disposeOnPause()
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean =
    if (item.itemId == android.R.id.home) {
      // The toolbar home arrow pops back the same way as the back key, and returning true marks
      // the item as handled.
      navigateBack()
      true
    } else {
      super.onOptionsItemSelected(item)
    }

  /**
   * Returning true reports the back press as handled after navigating back.
   */
  override fun onBackPressed(): Boolean {
    navigateBack()
    return true
  }
}
