/*
 * Spare-part record that Android can pass between components by flattening it into a Parcel and
 * rebuilding it field by field, so the write and read sides must keep the same order.
 */
package app.tier.shelter2.model

import android.os.Parcel
import android.os.Parcelable

data class VehicleSparePart(
    val vehicleSparePartId: Int,
    val vehicleSymptomId: Int,
    val name: String,
    val code: String
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<VehicleSparePart> =
            object : Parcelable.Creator<VehicleSparePart> {
                // Reads in the exact order writeToParcel writes, two ints then two strings; each
                // !! throws if a string comes back null.
                override fun createFromParcel(source: Parcel): VehicleSparePart =
                    VehicleSparePart(
                        source.readInt(),
                        source.readInt(),
                        source.readString()!!,
                        source.readString()!!
                    )

                override fun newArray(size: Int): Array<VehicleSparePart?> =
                    arrayOfNulls(size)
            }
    }

    override fun describeContents() = 0

    /**
     * Changing this order without changing createFromParcel would swap the two ids or the two
     * strings when the object is rebuilt.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(vehicleSparePartId)
        writeInt(vehicleSymptomId)
        writeString(name)
        writeString(code)
    }
}
