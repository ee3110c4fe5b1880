/*
 * Makes the two sort criteria parcelable by writing the constant's name as a string and restoring
 * the constant from that name.
 */
package app.tier.shelter2.model

import android.os.Parcel
import android.os.Parcelable

enum class FleetInsightsSortCriteria : Parcelable {
  SORT_BY_NAME,
  SORT_BY_TIME;

  override fun writeToParcel(out: Parcel, flags: Int) {
    out.writeString(name)
  }

  override fun describeContents() = 0

  companion object CREATOR : Parcelable.Creator<FleetInsightsSortCriteria> {

    override fun createFromParcel(parcel: Parcel): FleetInsightsSortCriteria {
      // valueOf matches the exact name written in writeToParcel, so renaming a constant breaks
      // restoring older parcels; a null or unknown string throws instead of falling back.
      return valueOf(parcel.readString()!!)
    }

    override fun newArray(size: Int): Array<FleetInsightsSortCriteria?> {
      return arrayOfNulls(size)
    }
  }
}
