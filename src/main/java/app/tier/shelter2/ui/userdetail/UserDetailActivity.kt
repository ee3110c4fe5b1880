/*
 * Hosts the user detail navigation graph in an activity whose action bar shows an up arrow. The
 * intent extras become the graph's start arguments, and fragments can set the bar title through
 * updateTitle.
 */
package app.tier.shelter2.ui.userdetail

import android.os.Bundle
import android.view.MenuItem
import androidx.annotation.StringRes
import androidx.navigation.fragment.findNavController
import app.tier.shelter2.R
import app.tier.shelter2.ui.base.BaseActivity
import org.koin.android.ext.android.inject

class UserDetailActivity : BaseActivity() {

	override val viewModel: UserDetailActivityViewModel by inject()

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_user_detail)

		supportActionBar?.apply {
			elevation = 8f
			setDisplayHomeAsUpEnabled(true)
			setHomeAsUpIndicator(R.drawable.ic_keyboard_arrow_left)
		}

		// The nav host fragment must be in the layout set above, or the !! throws.
		val navController = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.findNavController()
		navController.setGraph(R.navigation.user_detail_graph, intent.extras)
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		return when(item.itemId) {
			// The up arrow closes the activity rather than navigating back within the graph.
			android.R.id.home -> {
				finish()
				true
			}
			else -> super.onOptionsItemSelected(item)
		}
	}

	fun updateTitle(@StringRes titleRes: Int) {
		supportActionBar?.title = getString(titleRes)
	}

	companion object {
		const val EXTRA_MECHANIC_ID = "mechanicId"
		const val EXTRA_INVITE_RESULT = "inviteResult"
		const val INVITE_RESULT_INVITED = 0
		const val INVITE_RESULT_ALREADY_EXISTS = 1
	}
}
