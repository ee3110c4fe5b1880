/*
 * Carries a repair category and its subcategories through a Parcel: it writes the id, the name, a
 * subcategory count and then each subcategory, and reads them back in that same order.
 */
package app.tier.shelter2.model

import android.os.Parcel
import android.os.Parcelable

data class RepairCategory(
        val id: Int,
        val name: String,
        val subcategories: List<RepairSubcategory>
) : Parcelable {
    /**
     * Reads the fields in the exact order writeToParcel writes them. The count read first says how
     * many subcategory records follow, so a count of 0 gives an empty list.
     */
    private constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readString()!!,
            ArrayList<RepairSubcategory>().apply {
                val subcategoryCount = parcel.readInt()
                repeat(subcategoryCount) {
                    add(RepairSubcategory.CREATOR.createFromParcel(parcel))
                }
            }
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeInt(subcategories.size)
        subcategories.forEach { it.writeToParcel(parcel, flags) }
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<RepairCategory> {
        override fun createFromParcel(parcel: Parcel) = RepairCategory(parcel)

        override fun newArray(size: Int) = arrayOfNulls<RepairCategory>(size)
    }
}
