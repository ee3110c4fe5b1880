/*
 * Holds a work order's details and lets Android pass it between components as a Parcelable.
 * writeToParcel flattens the fields in a fixed order, and CREATOR.createFromParcel reads them back
 * in that same order, so the two must always change together.
 */
package app.tier.shelter2.model

import android.os.Parcel
import android.os.Parcelable
import org.threeten.bp.OffsetDateTime

data class WorkOrderSummary(
    val id: Int,
    val title: String,
    val description: String,
    val startDate: OffsetDateTime,
    val endDate: OffsetDateTime?,
    val imageUrl: String?,
    val blockDeploy: Boolean,
    val cityId: Int?,
    val models: List<Vehicle.Model>,
    val deleted: Boolean,
    val vehicleCodes: List<Long>
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<WorkOrderSummary> {
            // Reads each field in exactly the order writeToParcel wrote it. The non-null
            // assertions on title and description throw if the parcel holds a null string at those
            // positions.
            override fun createFromParcel(parcel: Parcel) = WorkOrderSummary(
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readSerializable() as OffsetDateTime,
                parcel.readSerializable() as OffsetDateTime?,
                parcel.readString(),
                parcel.readInt() != 0,
                if (parcel.readInt() == 0) null else parcel.readInt(),
                List(parcel.readInt()) { Vehicle.Model.CREATOR.createFromParcel(parcel) },
                parcel.readInt() != 0,
                List(parcel.readInt()) { parcel.readLong() },
            )

            override fun newArray(size: Int): Array<WorkOrderSummary?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(title)
        parcel.writeString(description)
        parcel.writeSerializable(startDate)
        parcel.writeSerializable(endDate)
        parcel.writeString(imageUrl)
        parcel.writeInt(if (blockDeploy) 1 else 0)
        // A nullable cityId is written as a presence flag and then the value: null becomes a
        // single 0, while 7 becomes 1 then 7, and the reader checks the flag before reading a
        // second int.
        when (val ci = cityId) {
            null -> parcel.writeInt(0)
            else -> {
                parcel.writeInt(1)
                parcel.writeInt(ci)
            }
        }
        // Each list is prefixed by its size so the reader knows how many elements follow. Each
        // model writes itself, and Vehicle.Model.CREATOR reads it back.
        parcel.writeInt(models.size)
        models.forEach {
            it.writeToParcel(parcel, flags)
        }
        parcel.writeInt(if (deleted) 1 else 0)
        parcel.writeInt(vehicleCodes.size)
        vehicleCodes.forEach {
            parcel.writeLong(it)
        }
    }
}
