package app.tier.shelter2.utils

import android.content.Intent

import androidx.fragment.app.Fragment

import app.tier.shelter2.model.ShelterUser
import app.tier.shelter2.ui.accesscontrol.list.AccessControlPagerFragment
import app.tier.shelter2.ui.userdetail.UserDetailActivity

fun Fragment.onMechanicSelected(mechanic: ShelterUser?) {
    // A null mechanic is sent as id -1; the result returns under MECHANIC_REQUEST.
    val mechanicId = mechanic?.id ?: -1
    val intent = Intent(activity, UserDetailActivity::class.java).putExtra("mechanicId", mechanicId)
    startActivityForResult(intent, AccessControlPagerFragment.MECHANIC_REQUEST)
}
