/*
 * Enumerates the kinds of maintenance item, each paired with a lowercase string in type, and makes
 * them Parcelable. A value is written as its constant name, not its type string, and read back
 * with valueOf, which throws on a name no constant has.
 */
package app.tier.shelter2.model

import android.os.Parcel
import android.os.Parcelable

enum class MaintenanceItemType(val type: String): Parcelable {
    AUTOMATED("automated"),
    FUNCTIONAL("functional"),
    MANUAL_CHECK("manual_check"),
    MANUAL_VALUE("manual_value"),
    MANUAL_SELECT("manual_select"),
    FINAL("final");

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.name)
    }

    companion object CREATOR: Parcelable.Creator<MaintenanceItemType> {
        override fun createFromParcel(src: Parcel): MaintenanceItemType {
            return MaintenanceItemType.valueOf(src.readString()!!)
        }

        override fun newArray(size: Int): Array<MaintenanceItemType?> {
            return arrayOfNulls(size)
        }

    }
}
