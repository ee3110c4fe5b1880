/*
 * Navigation shortcuts for fragments and activities. The activity versions look up the controller
 * of nav_host_fragment, so the activity layout must contain it.
 */
package app.tier.shelter2.utils

import android.app.Activity

import androidx.fragment.app.Fragment
import androidx.navigation.NavDirections
import androidx.navigation.Navigation
import androidx.navigation.fragment.findNavController

import app.tier.shelter2.R

fun Fragment.navigateTo(direction: NavDirections) {
    findNavController().navigate(direction)
}

/**
 * Returns whether anything was popped; the activity variant drops that result.
 */
fun Fragment.navigateBack() = findNavController().popBackStack()

fun Activity.navigateTo(direction: NavDirections) = Navigation.findNavController(this, R.id.nav_host_fragment).navigate(direction)

fun Activity.navigateBack() {
    Navigation.findNavController(this, R.id.nav_host_fragment).popBackStack()
}
