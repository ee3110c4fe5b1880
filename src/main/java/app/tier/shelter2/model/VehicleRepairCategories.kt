/*
 * Parcels a vehicle model together with its repair categories. The model writes itself first, then
 * the category count and each category follow. createFromParcel reads them back in that same
 * order.
 */
package app.tier.shelter2.model

import android.os.Parcel
import android.os.Parcelable

data class VehicleRepairCategories(val vehicleModel: Vehicle.Model, val categories: List<RepairCategory>)
    : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) = out.run {
        vehicleModel.writeToParcel(this, flags)
        writeInt(categories.size)
        categories.forEach {
            it.writeToParcel(this, flags)
        }
    }

    companion object CREATOR : Parcelable.Creator<VehicleRepairCategories> {
        override fun createFromParcel(parcel: Parcel): VehicleRepairCategories = parcel.run {
            // The model is read before the count, mirroring writeToParcel; reversing either side
            // would misread every later value.
            VehicleRepairCategories(vehicleModel = Vehicle.Model.CREATOR.createFromParcel(this),
                    categories = List(readInt()) {
                        RepairCategory.CREATOR.createFromParcel(this)
                    })
        }

        override fun newArray(size: Int): Array<VehicleRepairCategories?> = arrayOfNulls(size)
    }
}
