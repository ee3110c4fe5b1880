/*
 * Marks maintenance as required, not required or in progress, with a matching lowercase string in
 * state. A value is parcelled by its constant name, and reading uses valueOf, which throws on an
 * unmatched name.
 */
package app.tier.shelter2.model

import android.os.Parcel
import android.os.Parcelable

enum class MaintenanceState(val state: String) : Parcelable {
    REQUIRED("required"),
    NOT_REQUIRED("not_required"),
    IN_PROGRESS("in_progress");

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.name)
    }

    companion object CREATOR: Parcelable.Creator<MaintenanceState> {
        override fun createFromParcel(src: Parcel): MaintenanceState {
            return valueOf(src.readString()!!)
        }

        override fun newArray(size: Int): Array<MaintenanceState?> {
            return arrayOfNulls(size)
        }
    }
}
