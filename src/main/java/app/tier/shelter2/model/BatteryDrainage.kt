/*
 * Parcelable pair of hour and level. writeToParcel writes hourOfDay and then level, and CREATOR
 * rebuilds the object through the Parcel constructor, which reads two ints in that same order.
 */
package app.tier.shelter2.model

import android.os.Parcel
import android.os.Parcelable

data class BatteryDrainage(val hourOfDay: Int, val level: Int) : Parcelable {

    /**
     * The read order must match writeToParcel, because swapping the reads would silently exchange
     * hour and level.
     */
    constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(hourOfDay)
        parcel.writeInt(level)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<BatteryDrainage> {
            override fun createFromParcel(parcel: Parcel) = BatteryDrainage(parcel)

            override fun newArray(size: Int): Array<BatteryDrainage?> = arrayOfNulls(size)
        }
    }
}
