/*
 * Hosts the front fork id report flow. onCreate sets up the action bar and passes the launching
 * intent's extras to the report navigation graph as its start arguments. The up button closes the
 * screen without calling setResult, while finishWithSuccess and finishWithError set a result code
 * for the caller before closing.
 */
package app.tier.shelter2.ui.vehicledetails.frontforkid

import android.os.Bundle
import android.view.MenuItem
import androidx.navigation.fragment.findNavController
import app.tier.shelter2.R
import app.tier.shelter2.ui.base.BaseActivity
import org.koin.android.ext.android.inject

class FrontForkIdReportActivity : BaseActivity() {
    companion object {
        const val EXTRA_FRONT_FORK_ID = "frontForkId"
        const val RESULT_FRONT_FORK_ID_REPORT_SUCCESS = 100
        const val RESULT_FRONT_FORK_ID_REPORT_ERROR = 101
        const val EXTRA_VEHICLE_CODE = "vehicleCode"
        private val ACTION_BAR_ELEVATION = 0f
    }

    override val viewModel: FrontForkIdReportViewModel by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_front_fork_id_report)

        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setHomeAsUpIndicator(R.drawable.ic_keyboard_arrow_left)
            it.title = getString(R.string.front_fork_id_report_title)
            // Zero elevation removes the action bar's shadow.
            it.elevation = ACTION_BAR_ELEVATION
        }

        // setContentView must run first so the nav host fragment exists. The !! throws if the
        // layout has no fragment with that id.
        val navController =
            supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
                .findNavController()
        navController.setGraph(
            R.navigation.front_fork_id_report_graph,
            intent.extras
        )
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * 100 and 101 differ from RESULT_OK and RESULT_CANCELED, so callers must compare against these
     * constants.
     */
    fun finishWithSuccess() {
        setResult(RESULT_FRONT_FORK_ID_REPORT_SUCCESS)
        finish()
    }

    fun finishWithError() {
        setResult(RESULT_FRONT_FORK_ID_REPORT_ERROR)
        finish()
    }
}
