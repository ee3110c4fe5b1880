/*
 * An issue record that writes itself to a Parcel and reads itself back. The fields are written in
 * a fixed order: id, status name, symptom id, then the spare-part list as a count followed by that
 * many ints. The CREATOR must read in the same order.
 */
package app.tier.shelter2.model

import android.os.Parcel
import android.os.Parcelable

data class Issue(
  val issueId: Int,
  val issueStatus: Status,
  val vehicleSymptomId: Int,
  val vehicleSparePartIdList: List<Int>
) : Parcelable {
  override fun writeToParcel(out: Parcel, flags: Int) {
    out.writeInt(issueId)
    issueStatus.writeToParcel(out, flags)
    out.writeInt(vehicleSymptomId)
    // The size goes first so the reader knows how many ints follow; an empty list writes only 0.
    out.writeInt(vehicleSparePartIdList.size)
    vehicleSparePartIdList.forEach { sparePartId ->
      out.writeInt(sparePartId)
    }
  }

  override fun describeContents() = 0

  enum class Status(val value: String) : Parcelable {
    OPEN("open"),
    CLOSED("closed"),
    MISSING_PARTS("missing_parts"),
    /**
     * Unlike the other constants, value here is not the lowercase name: it is
     * "reason_to_outfleet".
     */
    OUTFLEETING_REQUEST("reason_to_outfleet");

    override fun writeToParcel(out: Parcel, flags: Int) {
      out.writeString(name)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Status> {

      override fun createFromParcel(parcel: Parcel): Status {
        // Restores a Status by its constant name, not by value, so it must match what
        // writeToParcel wrote.
        return valueOf(parcel.readString()!!)
      }

      override fun newArray(size: Int): Array<Status?> {
        return arrayOfNulls(size)
      }
    }
  }

  companion object CREATOR : Parcelable.Creator<Issue> {

    override fun createFromParcel(parcel: Parcel): Issue {
      // The arguments are evaluated in order, and that order mirrors writeToParcel. MutableList(n)
      // { ... } reads n more ints, e.g. a count of 2 followed by 5 and 9 gives [5, 9].
      return Issue(
        parcel.readInt(),
        Status.createFromParcel(parcel),
        parcel.readInt(),
        MutableList(parcel.readInt(), { _ -> parcel.readInt() })
      )
    }

    override fun newArray(size: Int): Array<Issue?> {
      return arrayOfNulls(size)
    }
  }
}
