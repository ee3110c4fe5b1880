/*
 * Warehouse record with location and coordinates that Android can send through a Parcel. Its write
 * and read code must agree on field order, and its display label is derived from city and name.
 */
package app.tier.shelter2.model

import android.os.Parcel
import android.os.Parcelable

data class Warehouse(
    val id: Int,
    val name: String,
    val address: String?,
    val city: String?,
    val lng: Double,
    val lat: Double
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Warehouse> =
            object : Parcelable.Creator<Warehouse> {
                // Mirrors writeToParcel: only name is forced non-null, while address and city may
                // come back null.
                override fun createFromParcel(source: Parcel): Warehouse = Warehouse(
                    source.readInt(),
                    source.readString()!!,
                    source.readString(),
                    source.readString(),
                    source.readDouble(),
                    source.readDouble()
                )

                override fun newArray(size: Int): Array<Warehouse?> = arrayOfNulls(size)
            }
    }

    // Display label, computed once from city and name; a warehouse without a city shows its name
    val label: String = listOfNotNull(city, name).joinToString(", ")

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(id)
        writeString(name)
        writeString(address)
        writeString(city)
        // Longitude is written before latitude, matching the read order above.
        writeDouble(lng)
        writeDouble(lat)
    }
}
