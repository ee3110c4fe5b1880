/*
 * Lists the possible outcomes of a maintenance step, each with a lowercase status string, and
 * parcels a value as its constant name. createFromParcel rebuilds it with valueOf, so renaming a
 * constant breaks reading parcels written under the old name.
 */
package app.tier.shelter2.model

import android.os.Parcel
import android.os.Parcelable

enum class MaintenanceProcessStatus(val status: String): Parcelable {
    NO_ISSUE("no_issue"),
    REPLACE("replace"),
    FAIL("fail"),
    ADJUSTED("adjusted");

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.name)
    }

    companion object CREATOR: Parcelable.Creator<MaintenanceProcessStatus> {
        override fun createFromParcel(src: Parcel): MaintenanceProcessStatus {
            return MaintenanceProcessStatus.valueOf(src.readString()!!)
        }

        override fun newArray(size: Int): Array<MaintenanceProcessStatus?> {
            return arrayOfNulls(size)
        }
    }
}
