/*
 * Packs a symptom record, with its spare parts, into an Android Parcel and rebuilds it.
 * writeToParcel and CREATOR.createFromParcel must keep the same field order. Booleans travel as 1
 * or 0 ints, and the parts list travels as a count followed by each part's own parcel data.
 */
package app.tier.shelter2.model

import android.os.Parcel
import android.os.Parcelable

data class Symptom(val id: Int, val subcategoryId: Int, val name: String, val outOfOrder: Boolean,
                    val needsPart: Boolean, val outfleeting: Boolean, val archived: Boolean,
                   val vehicleSpareParts: List<VehicleSparePart>) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) = out.run {
        writeInt(id)
        writeInt(subcategoryId)
        writeString(name)
        writeInt(if (outOfOrder) 1 else 0)
        writeInt(if (needsPart) 1 else 0)
        writeInt(if (outfleeting) 1 else 0)
        writeInt(if (archived) 1 else 0)

        // The count is written first so createFromParcel knows how many parts to read; an empty
        // list writes only a zero.
        writeInt(vehicleSpareParts.size)
        vehicleSpareParts.forEach { vehicleSparePart ->
            vehicleSparePart.writeToParcel(this, flags)
        }
    }

    companion object CREATOR : Parcelable.Creator<Symptom> {
        override fun createFromParcel(parcel: Parcel) = parcel.run {
            Symptom(id = readInt(),
                    subcategoryId = readInt(),
                    name = readString(),
                    outOfOrder = readInt() != 0,
                    needsPart = readInt() != 0,
                    outfleeting = readInt() != 0,
                    archived = readInt() != 0,
                    vehicleSpareParts = List(readInt()) {
                        // Each part reads from the shared parcel position, so parts come back in
                        // written order.
                        VehicleSparePart.CREATOR.createFromParcel(this)
                    })
        }

        override fun newArray(size: Int): Array<Symptom?> = arrayOfNulls(size)
    }
}
