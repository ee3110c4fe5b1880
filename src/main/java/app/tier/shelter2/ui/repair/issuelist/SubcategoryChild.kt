/*
 * Wraps a RepairSubcategory so it can be written to a Parcel. The subcategory is stored as a
 * nested parcelable and read back with RepairSubcategory's class loader.
 */
package app.tier.shelter2.ui.repair.issuelist

import android.os.Parcel
import android.os.Parcelable
import app.tier.shelter2.model.RepairSubcategory

data class SubcategoryChild(val subcategory: RepairSubcategory): Parcelable{
    /**
     * The cast throws if the value read is null or is not a RepairSubcategory.
     */
    constructor(parcel: Parcel) : this(
        parcel.readParcelable<Parcelable>(RepairSubcategory::class.java.classLoader) as RepairSubcategory
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Must stay in step with the constructor, which reads back this single value.
        parcel.writeParcelable(subcategory, 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR exposes the static CREATOR field that Android looks up to
     * rebuild a Parcelable.
     */
    companion object CREATOR : Parcelable.Creator<SubcategoryChild> {
        override fun createFromParcel(parcel: Parcel): SubcategoryChild {
            return SubcategoryChild(parcel)
        }

        override fun newArray(size: Int): Array<SubcategoryChild?> {
            return arrayOfNulls(size)
        }
    }

}
