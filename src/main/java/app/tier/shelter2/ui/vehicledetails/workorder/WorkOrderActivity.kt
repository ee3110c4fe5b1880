/*
 * Hosts the work order flow. It shows a layout containing a navigation host, gives the action bar
 * an up arrow, and starts the work order graph with the intent extras as the start destination's
 * arguments.
 */
package app.tier.shelter2.ui.vehicledetails.workorder

import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.findNavController

import app.tier.shelter2.R

class WorkOrderActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_work_order)
        supportActionBar?.apply {
            elevation = 8f
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_keyboard_arrow_left)
        }

        val fragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
        // The graph is set from code so that the intent extras can be passed in.
        fragment.findNavController().setGraph(R.navigation.work_order_graph, intent.extras)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up button closes the whole activity instead of going back inside the graph.
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else super.onOptionsItemSelected(item)
    }
}
