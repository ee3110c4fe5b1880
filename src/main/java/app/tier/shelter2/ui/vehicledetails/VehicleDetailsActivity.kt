/*
 * Sets up a screen that hosts the vehicle detail navigation graph, with a left-arrow back button
 * in the action bar. onCreate must inflate the layout before it looks up nav_host_fragment. It
 * then passes the launching intent's extras to the graph as its start arguments, and the home
 * button closes the activity.
 */
package app.tier.shelter2.ui.vehicledetails

import android.os.Bundle
import android.view.MenuItem
import androidx.navigation.fragment.findNavController
import app.tier.shelter2.R
import app.tier.shelter2.ui.base.BaseActivity
import app.tier.shelter2.ui.base.BaseViewModel
import org.koin.android.ext.android.inject

class VehicleDetailsActivity : BaseActivity() {

    override val viewModel: BaseViewModel by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vehicle_details)
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setHomeAsUpIndicator(R.drawable.ic_keyboard_arrow_left)
            // Zero elevation removes the action bar's shadow.
            it.elevation = 0f
        }

        // The !! throws if the inflated layout has no fragment with this id.
        val navHostFragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
        navHostFragment.findNavController().setGraph(R.navigation.vehicle_detail_graph, intent.extras)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            // Calling finish() closes the whole activity rather than popping the graph's back
            // stack.
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }
}
