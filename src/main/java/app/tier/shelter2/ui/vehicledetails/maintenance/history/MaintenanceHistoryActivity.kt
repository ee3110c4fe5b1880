package app.tier.shelter2.ui.vehicledetails.maintenance.history

import android.os.Bundle
import app.tier.shelter2.MaintenanceHistoryGraphDirections
import app.tier.shelter2.R
import app.tier.shelter2.ui.vehicledetails.maintenance.base.BaseMaintenanceActivity
import app.tier.shelter2.utils.INVALID_MAINTENANCE_ID
import app.tier.shelter2.utils.navigateTo
import org.koin.android.ext.android.inject

class MaintenanceHistoryActivity : BaseMaintenanceActivity() {

    companion object {
        const val EXTRA_MAINTENANCE_ID = "maintenanceId"
    }

    override val viewModel: MaintenanceHistoryActivityViewModel by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maintenance_history)

        // A missing extra reads as 0 rather than null, so navigation is skipped only without
        // extras; history opens the summary with an empty vehicle id. A recreated activity keeps
        // its restored summary.
        intent?.extras?.takeIf { savedInstanceState == null }?.getInt(MaintenanceHistoryActivity.EXTRA_MAINTENANCE_ID, INVALID_MAINTENANCE_ID)?.let { maintenanceId ->
            navigateTo(MaintenanceHistoryGraphDirections.rootActionToSummaryMainFragment(true, "", maintenanceId))
        }
    }

}
