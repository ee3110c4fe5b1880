/*
 * Abstract screen for one maintenance-check step: it inflates a shared layout, feeds button clicks
 * into the view model's inputs and draws its outputs on the main thread. Subclasses decide how
 * loaded checks are shown through onMaintenanceChecksLoaded. Every subscription is made in
 * onResume and passed to disposeOnPause, so it is made again on each resume. Quit and error
 * handling reach the host only when it is a BaseMaintenanceActivity, and do nothing otherwise.
 */
package app.tier.shelter2.ui.vehicledetails.maintenance.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import app.tier.shelter2.R
import app.tier.shelter2.model.MaintenanceProcess
import app.tier.shelter2.ui.base.BaseFragment
import app.tier.shelter2.utils.navigateBack
import com.jakewharton.rxbinding3.view.clicks
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.fragment_base_maintenance_check.*
import org.koin.android.ext.android.getDefaultScope

abstract class BaseMaintenanceCheckFragment : BaseFragment() {

    /**
     * Resolved lazily from the Koin default scope, so the lookup happens on first use rather than
     * at construction.
     */
    override val viewModel: BaseMaintenanceCheckViewModel by lazy {
        getDefaultScope().get<BaseMaintenanceCheckViewModel>()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_base_maintenance_check, container, false)
    }

    override fun onResume() {
        super.onResume()

        // Each click goes straight into the view model's nextPressed input.
        nextButton.clicks().subscribe(viewModel.input.nextPressed).disposeOnPause()

        quitButton.clicks().subscribe {
            (activity as? BaseMaintenanceActivity)?.showQuitDialog()
        }.disposeOnPause()

        viewModel.output.maintenanceChecks
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                onMaintenanceChecksLoaded(it)
            }.disposeOnPause()

        viewModel.output.shouldEnableNextButton
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                nextButton.isEnabled = it
            }.disposeOnPause()

        // The emitted error value is ignored; any emission ends the flow through the host
        // activity.
        viewModel.output.error
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                (activity as? BaseMaintenanceActivity)?.finishWithError()
            }.disposeOnPause()

        viewModel.output.loading
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // Spinner and list are never visible together: true shows the spinner only, false
                // shows the list only.
                progressBar.visibility = if (it) View.VISIBLE else View.GONE
                checksRecyclerView.visibility = if (!it) View.VISIBLE else View.GONE
            }.disposeOnPause()
    }

    abstract fun onMaintenanceChecksLoaded(checks: List<MaintenanceProcess>)

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                navigateBack()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Returning true reports the back press as handled.
     */
    override fun onBackPressed(): Boolean {
        navigateBack()
        return true
    }
}
