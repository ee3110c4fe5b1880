/*
 * Hosts the battery details navigation graph on a screen with an up arrow and reports the outcome
 * to the caller as an activity result. The intent's extras become the graph's start arguments.
 * finishWithSuccess and finishWithError close the screen with result code 100 or 101.
 */
package app.tier.shelter2.ui.batterydetails

import android.os.Bundle
import android.view.MenuItem
import androidx.navigation.fragment.findNavController
import app.tier.shelter2.R
import app.tier.shelter2.ui.base.BaseActivity
import org.koin.android.ext.android.inject

class BatteryDetailsActivity : BaseActivity() {

    override val viewModel: BatteryDetailsViewModel by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_battery_details)

        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_keyboard_arrow_left)
            title = getString(R.string.battery_details_title)
            elevation = ACTION_BAR_ELEVATION
        }

        // The layout must contain a fragment with id nav_host_fragment, or the !! throws. Setting
        // the graph in code lets the extras reach the start destination.
        supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
            .findNavController()
            .setGraph(R.navigation.battery_details_graph, intent.extras)
    }

    /**
     * The up arrow finishes without calling setResult; other items go to BaseActivity, which
     * offers them to the shown fragment first.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> {
            finish()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    fun finishWithSuccess() {
        setResult(RESULT_SUCCESS)
        finish()
    }

    fun finishWithError() {
        setResult(RESULT_ERROR)
        finish()
    }

    companion object {
        const val EXTRA_BATTERY_ID = "batteryId"

        const val RESULT_SUCCESS = 100
        const val RESULT_ERROR = 101

        private const val ACTION_BAR_ELEVATION = 0f
    }

}
