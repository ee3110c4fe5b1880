/*
 * Describes the fixed set of main-menu entries as a sealed class, so a when over NavigationItem
 * can be exhaustive. Each object pairs an icon drawable, a label string and the list of user roles
 * the entry is tied to.
 */
package app.tier.shelter2.ui.main

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import app.tier.shelter2.R
import app.tier.shelter2.model.ShelterUser

/**
 * Resource ids are plain Int values; the annotations let lint flag a drawable or string id passed
 * in the wrong slot.
 */
sealed class NavigationItem(
    @DrawableRes val icon: Int,
    @StringRes val text: Int,
    val roles: List<ShelterUser.Role>
) {
    object Identify : NavigationItem(
        R.drawable.ic_menu_identify,
        R.string.menu_identify,
        ShelterUser.allRoles
    )

    /**
     * MyFleet, Mechanics, OutfleetingRequests and Insights take ShelterUser.nonMechanicRoles,
     * while Identify, Privacy and SignOut take ShelterUser.allRoles.
     */
    object MyFleet : NavigationItem(
        R.drawable.ic_numbered_list_24dp,
        R.string.menu_my_fleet,
        ShelterUser.nonMechanicRoles
    )

    object Mechanics : NavigationItem(
        R.drawable.ic_menu_mechanics,
        R.string.menu_mechanics,
        ShelterUser.nonMechanicRoles
    )

    object OutfleetingRequests : NavigationItem(
        R.drawable.ic_menu_outfleeting,
        R.string.menu_outfleeting_requests,
        ShelterUser.nonMechanicRoles
    )

    object Insights : NavigationItem(
        R.drawable.ic_data_usage_24dp,
        R.string.menu_insights,
        ShelterUser.nonMechanicRoles
    )

    object Privacy : NavigationItem(
        R.drawable.ic_assignment_24dp,
        R.string.menu_privacy,
        ShelterUser.allRoles
    )

    object SignOut : NavigationItem(
        R.drawable.ic_menu_sign_out,
        R.string.menu_sign_out,
        ShelterUser.allRoles
    )

}
