/*
 * Parcels a repair subcategory together with its symptom and link lists, writing each list's size
 * before its items, and lets callers match an Issue to one of its symptoms by symptom id.
 */
package app.tier.shelter2.model

import android.os.Parcel
import android.os.Parcelable

data class RepairSubcategory(
        val id: Int,
        val name: String,
        val vehicleSymptoms: List<Symptom>,
        val links: List<ExternalLink>,
        val imageUrl: String?,
        val archived: Boolean
) : Parcelable {
    /**
     * Must mirror writeToParcel field for field, because the Parcel stores no field names. A null
     * imageUrl is written and read back as null.
     */
    private constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readString()!!,
            ArrayList<Symptom>().apply {
                val vehicleSymptomCount = parcel.readInt()
                repeat(vehicleSymptomCount) {
                    add(Symptom.CREATOR.createFromParcel(parcel))
                }
            },
            ArrayList<ExternalLink>().apply {
                val linkCount = parcel.readInt()
                repeat(linkCount) {
                    add(ExternalLink.CREATOR.createFromParcel(parcel))
                }
            },
            parcel.readString(),
            parcel.readInt() != 0
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeInt(vehicleSymptoms.size)
        vehicleSymptoms.forEach { it.writeToParcel(parcel, flags) }
        parcel.writeInt(links.size)
        links.forEach { it.writeToParcel(parcel, flags) }
        parcel.writeString(imageUrl)
        // The Boolean travels as 1 or 0, and the reader treats any nonzero int as true.
        parcel.writeInt(if (archived) 1 else 0)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<RepairSubcategory> {
        override fun createFromParcel(parcel: Parcel) = RepairSubcategory(parcel)

        override fun newArray(size: Int) = arrayOfNulls<RepairSubcategory>(size)
    }

    fun matchingForIssue(issue: Issue) = vehicleSymptoms.any { it.id == issue.vehicleSymptomId }

    /**
     * Throws NoSuchElementException when no symptom id matches, so call matchingForIssue first
     * unless a match is certain.
     */
    fun findSymptomByIssue(issue: Issue) = vehicleSymptoms.first { it.id == issue.vehicleSymptomId }

}
