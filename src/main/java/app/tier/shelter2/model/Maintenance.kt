/*
 * Holds one maintenance record for a vehicle (an id, a progress value, four lists of
 * MaintenanceProcess steps and the vehicle id) and lets it pass through an Android Parcel.
 * writeToParcel writes the plain fields, then each list as its size followed by its elements, then
 * vehicleId. CREATOR.createFromParcel reads them back in exactly that order, so a change to one
 * side must be mirrored in the other or every later read is misaligned. The three extension
 * functions at the end pick processes out of a list by status.
 */
package app.tier.shelter2.model

import android.os.Parcel
import android.os.Parcelable

data class Maintenance(
    val id: Int,
    val progress: Double,

    val automated: List<MaintenanceProcess>,
    val functional: List<MaintenanceProcess>,
    val manual: List<MaintenanceProcess>,
    val final: List<MaintenanceProcess>,

    val vehicleId: String
): Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeDouble(progress)
        // The count goes first so the reader knows how many records to read; two automated items
        // write 2 followed by two MaintenanceProcess records.
        dest.writeInt(automated.size)
        automated.forEach {
            it.writeToParcel(dest, flags)
        }
        dest.writeInt(functional.size)
        functional.forEach {
            it.writeToParcel(dest, flags)
        }
        dest.writeInt(manual.size)
        manual.forEach {
            it.writeToParcel(dest, flags)
        }
        dest.writeInt(final.size)
        final.forEach {
            it.writeToParcel(dest, flags)
        }
        dest.writeString(vehicleId)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Maintenance> {
        override fun createFromParcel(src: Parcel): Maintenance {
            val id = src.readInt()
            val progress = src.readDouble()
            val automatedSize = src.readInt()
            // The capacity is set from the stored count, and elements are rebuilt with the nested
            // creator in the order they were written.
            val automated = ArrayList<MaintenanceProcess>(automatedSize).apply {
                repeat(automatedSize) {
                    add(MaintenanceProcess.createFromParcel(src))
                }
            }
            val functionalSize = src.readInt()
            val functional = ArrayList<MaintenanceProcess>(functionalSize).apply {
                repeat(functionalSize) {
                    add(MaintenanceProcess.createFromParcel(src))
                }
            }
            val manualSize = src.readInt()
            val manual = ArrayList<MaintenanceProcess>(manualSize).apply {
                repeat(manualSize) {
                    add(MaintenanceProcess.createFromParcel(src))
                }
            }
            val finalSize = src.readInt()
            val final = ArrayList<MaintenanceProcess>(finalSize).apply {
                repeat(finalSize) {
                    add(MaintenanceProcess.createFromParcel(src))
                }
            }
            // vehicleId is non-null in the class, so a null string here fails with a
            // NullPointerException instead of producing a record.
            val vehicleId = src.readString()!!
            return Maintenance(id, progress, automated, functional, manual, final, vehicleId)
        }

        override fun newArray(size: Int): Array<Maintenance?> {
            return arrayOfNulls(size)
        }
    }
}

/**
 * Keeps only FAIL entries in their original order; an entry with a null status never matches, and
 * an empty list gives an empty result.
 */
fun List<MaintenanceProcess>.filterFailed(): List<MaintenanceProcess> {
    return filter {
        it.status == MaintenanceProcessStatus.FAIL
    }
}

/**
 * Matches the ADJUSTED status only.
 */
fun List<MaintenanceProcess>.filterRepaired(): List<MaintenanceProcess> {
    return filter {
        it.status == MaintenanceProcessStatus.ADJUSTED
    }
}

fun List<MaintenanceProcess>.filterReplaced(): List<MaintenanceProcess> {
    return filter {
        it.status == MaintenanceProcessStatus.REPLACE
    }
}
