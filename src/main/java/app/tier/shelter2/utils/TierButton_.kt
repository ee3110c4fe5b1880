/*
 * Sets a button from the shared load state: idle restores it, its own load marks it loading, and
 * any other load disables it.
 */
package app.tier.shelter2.utils

import app.tier.shelter2.ui.component.TierButton
import app.tier.shelter2.ui.vehicledetails.VehicleDetailsMainFragmentViewModel.LoadType

fun TierButton.setState(loadType: LoadType, myType: LoadType, shouldBeEnabled: Boolean = true) {
    when (loadType) {
        LoadType.None -> {
            isLoading = false
            isEnabled = shouldBeEnabled
        }
        // None is checked first, so this branch matches only a real load of this button's type,
        // and it leaves isEnabled unchanged.
        myType -> isLoading = true
        else -> isEnabled = false
    }
}
