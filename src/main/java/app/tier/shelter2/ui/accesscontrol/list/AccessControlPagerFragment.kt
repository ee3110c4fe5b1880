/*
 * Shows the mechanic list in two tabs, active plus pending and suspended, after the view model's
 * `mechanics` stream emits. Each emission hides the progress bar, styles the tabs and installs a
 * fresh pager adapter, so both pages are rebuilt from the newest list. The add button and the
 * result from the detail screen feed a snackbar back on the pager.
 */
package app.tier.shelter2.ui.accesscontrol.list

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import app.tier.shelter2.R
import app.tier.shelter2.model.ShelterUser
import app.tier.shelter2.ui.base.BaseFragment
import app.tier.shelter2.ui.userdetail.UserDetailActivity
import app.tier.shelter2.utils.color
import app.tier.shelter2.utils.getInputMethodManager
import app.tier.shelter2.utils.onMechanicSelected
import app.tier.shelter2.utils.showErrorSnackbar
import app.tier.shelter2.utils.showSnackbar
import com.google.android.material.snackbar.Snackbar
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.fragment_access_control_pager.*
import org.koin.android.ext.android.inject

class AccessControlPagerFragment : BaseFragment() {

    companion object {
        const val MECHANIC_REQUEST = 42
    }

    override val viewModel: AccessControlPagerFragmentViewModel by inject()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.fragment_access_control_pager, container, false)!!

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tabLayout.setupWithViewPager(viewPager)
        // The subscription lives until the view is destroyed. Because the view model emits again
        // on every resume, the adapter can be replaced several times during one view lifetime.
        viewModel.output.mechanics.observeOn(AndroidSchedulers.mainThread()).subscribe { mechanics ->
            progressBar.visibility = View.GONE
            tabLayout.setBackgroundColor(view.context.color(R.color.tierGreen100))
            tabLayout.setTabTextColors(view.context.color(R.color.tierGreen30), view.context.color(R.color.white))
            // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT puts only the visible page into the resumed
            // state. Both pages share the same list and differ only in their arguments.
            viewPager.adapter = object : FragmentStatePagerAdapter(
                childFragmentManager,
                BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
            ) {
                override fun getCount() = 2

                // Each page gets a new MechanicListFragment with the full list, the state names to
                // keep and a sorting flag. For example, page 1 receives ["SUSPENDED"] with
                // sectioned sorting turned off.
                override fun getItem(i: Int): Fragment =
                    MechanicListFragment().apply {
                        arguments = Bundle().apply {
                            putStringArray("display_state_extra", getDisplayStates(i))
                            putParcelableArrayList("mechanics_extra", ArrayList(mechanics))
                            putBoolean("sectioned_sorting_enabled_key", i == 0)
                        }
                    }

                override fun getPageTitle(position: Int) =
                    getString(
                        when (position) {
                            // Any position other than 0 gets the suspended title, which matches
                            // the page count of 2.
                            0 -> R.string.access_control_tab_active
                            else -> R.string.access_control_tab_suspended
                        }
                    )

                // Enum values are passed as their `name` strings because the bundle holds a string
                // array. Page 0 yields ["ACTIVE", "PENDING"].
                private fun getDisplayStates(i: Int) =
                    when (i) {
                        0 -> arrayOf(ShelterUser.State.ACTIVE, ShelterUser.State.PENDING)
                        else -> arrayOf(ShelterUser.State.SUSPENDED)
                    }.map(ShelterUser.State::name).toTypedArray()
            }
            // Animates the pager's alpha to 1 only after content has arrived.
            viewPager.animate().alpha(1f).start()
        }.let { disposeOnDestroy(it) }
        addMechanic.setOnClickListener { onMechanicSelected(null) }
    }

    override fun onResume() {
        super.onResume()
        (activity as? AppCompatActivity)?.supportActionBar?.setTitle(R.string.access_control_title)
        // Hides the keyboard for whichever view holds focus. With no focused view, the window
        // token passed is null.
        requireContext().getInputMethodManager()?.hideSoftInputFromWindow(requireActivity().currentFocus?.windowToken, 0)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            // A result is handled only when it carries MECHANIC_REQUEST, RESULT_OK and non-null
            // data. Every other result is ignored.
            requestCode == MECHANIC_REQUEST && resultCode == Activity.RESULT_OK && data != null -> {
                // A missing extra reads as -1. That matches neither branch below, so no snackbar
                // appears.
                when (data.getIntExtra("inviteResult", -1)) {
                    UserDetailActivity.INVITE_RESULT_INVITED ->
                        viewPager.showSnackbar(R.string.user_invite_success, Snackbar.LENGTH_SHORT)
                    UserDetailActivity.INVITE_RESULT_ALREADY_EXISTS ->
                        viewPager.showErrorSnackbar(R.string.user_invite_already_exists, Snackbar.LENGTH_SHORT)
                }
            }
        }
    }
}
