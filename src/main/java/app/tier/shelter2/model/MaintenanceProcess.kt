/*
 * Describes one maintenance step: its id and texts, an item type, an optional status and an
 * optional measured value with optional min and max bounds, and lets it pass through a Parcel.
 * writeToParcel and createFromParcel must keep the same field order: id, name, description,
 * requirement, type, then status, value, min and max. The nested enums are written through their
 * own writeToParcel and read back with their CREATOR.
 */
package app.tier.shelter2.model

import android.os.Parcel
import android.os.Parcelable

data class MaintenanceProcess(
    val id: Int,
    val name: String,
    val description: String?,
    val requirement: String?,

    val type: MaintenanceItemType,

    val status: MaintenanceProcessStatus?,
    val value: Double?,
    val min: Double?,
    val max: Double?
): Parcelable {
    // Nullable fields are preceded by a flag: 0 for null, 1 for a present value
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeString(name)
        // These two strings need no flag because writeString and readString carry null themselves.
        dest.writeString(description)
        dest.writeString(requirement)
        type.writeToParcel(dest, flags)
        if (status == null) {
            dest.writeInt(0)
        }
        else {
            dest.writeInt(1)
            status.writeToParcel(dest, flags)
        }
        if (value == null) {
            dest.writeInt(0)
        }
        else {
            dest.writeInt(1)
            // writeDouble has no null form, which is why value, min and max each sit behind a
            // flag.
            dest.writeDouble(value)
        }
        if (min == null) {
            dest.writeInt(0)
        }
        else {
            dest.writeInt(1)
            dest.writeDouble(min)
        }
        if (max == null) {
            dest.writeInt(0)
        }
        else {
            dest.writeInt(1)
            dest.writeDouble(max)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR: Parcelable.Creator<MaintenanceProcess> {
        override fun createFromParcel(src: Parcel): MaintenanceProcess {
            val id = src.readInt()
            // name is non-null in the class, so a null string here throws.
            val name = src.readString()!!
            val description = src.readString()
            val requirement = src.readString()
            val type = MaintenanceItemType.CREATOR.createFromParcel(src)
            // Any flag other than 0 counts as present; a flag of 1 followed by "FAIL" gives FAIL,
            // while a flag of 0 reads nothing more, so the next int is the flag for value.
            val status = if (src.readInt() == 0) {
                null
            } else {
                MaintenanceProcessStatus.CREATOR.createFromParcel(src)
            }
            val value = if (src.readInt() == 0) {
                null
            } else {
                src.readDouble()
            }
            val min = if (src.readInt() == 0) {
                null
            } else {
                src.readDouble()
            }
            val max = if (src.readInt() == 0) {
                null
            } else {
                src.readDouble()
            }

            return MaintenanceProcess(id, name, description, requirement, type, status, value, min, max)
        }

        override fun newArray(size: Int): Array<MaintenanceProcess?> {
            return arrayOfNulls(size)
        }

    }
}
