/*
 * Parcelable triple of id, title and url. writeToParcel writes the int and then both strings, and
 * CREATOR rebuilds the object through the Parcel constructor, which reads them back in that order.
 */
package app.tier.shelter2.model

import android.os.Parcel
import android.os.Parcelable

data class ExternalLink(val id: Int, val title: String, val url: String) : Parcelable {

    /**
     * The !! assertions throw NullPointerException if the parcel yields null where title or url is
     * expected.
     */
    constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readString()!!,
            parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(title)
        parcel.writeString(url)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ExternalLink> {
            override fun createFromParcel(parcel: Parcel) = ExternalLink(parcel)
            override fun newArray(size: Int): Array<ExternalLink?> = arrayOfNulls(size)
        }
    }
}
