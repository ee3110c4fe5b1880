/*
 * Parcels the time of the last sheltering with the ride counts since then. The timestamp goes
 * through Java serialization while the counts are plain ints, so reads must follow the write order
 * exactly.
 */
package app.tier.shelter2.model

import android.os.Parcel
import android.os.Parcelable

import org.threeten.bp.OffsetDateTime

data class UsageStatistics(val lastShelteringAt: OffsetDateTime, val ridesSinceLastSheltering: Int,
                           val shortRidesSinceLastSheltering: Int) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) = out.run {
        writeSerializable(lastShelteringAt)
        writeInt(ridesSinceLastSheltering)
        writeInt(shortRidesSinceLastSheltering)
    }

    companion object CREATOR : Parcelable.Creator<UsageStatistics> {
        override fun createFromParcel(parcel: Parcel) = parcel.run {
            // readSerializable returns a general type, so the cast restores OffsetDateTime and
            // fails if another type sits at this position.
            UsageStatistics(lastShelteringAt = readSerializable() as OffsetDateTime,
                    ridesSinceLastSheltering = readInt(),
                    shortRidesSinceLastSheltering = readInt())
        }

        override fun newArray(size: Int): Array<UsageStatistics?> = arrayOfNulls(size)
    }
}
