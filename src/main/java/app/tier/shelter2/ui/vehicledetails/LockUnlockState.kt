/*
 * Holds a drawable resource id and a string resource id as one value, compared by content.
 */
package app.tier.shelter2.ui.vehicledetails

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

data class LockUnlockState(
    @DrawableRes val iconResId: Int,
    @StringRes val stringResId: Int
)
