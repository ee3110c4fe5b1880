/*
 * Holds the three arguments the work order screen is opened with and converts them to and from a
 * Bundle under the keys "workOrderId", "vehicleId" and "vehicleCode". toBundle and fromBundle must
 * use the same keys. fromBundle throws IllegalArgumentException if a bundle lacks any of the keys
 * or holds a null vehicleId.
 */
package app.tier.shelter2.ui.vehicledetails.workorder

import android.os.Bundle

import androidx.navigation.NavArgs

data class WorkOrderFragmentArgs(
    val workOrderId: Int,
    val vehicleId: String,
    val vehicleCode: Int
) : NavArgs {
    @Suppress("CAST_NEVER_SUCCEEDS")
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putInt("workOrderId", this.workOrderId)
        result.putString("vehicleId", this.vehicleId)
        result.putInt("vehicleCode", this.vehicleCode)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): WorkOrderFragmentArgs {
            // The class loader is set before any read so the bundle unparcels its contents with
            // this class's loader.
            bundle.classLoader = WorkOrderFragmentArgs::class.java.classLoader
            val __workOrderId : Int
            if (bundle.containsKey("workOrderId")) {
                // getInt returns 0 for an absent key, so the containsKey check is what makes the
                // argument required.
                __workOrderId = bundle.getInt("workOrderId")
            } else {
                throw IllegalArgumentException("Required argument \"workOrderId\" is missing and does not have an android:defaultValue")
            }
            val __vehicleId : String?
            if (bundle.containsKey("vehicleId")) {
                __vehicleId = bundle.getString("vehicleId")
                // A key stored with a null value still passes containsKey, so null is rejected
                // separately to keep vehicleId non-null.
                if (__vehicleId == null) {
                    throw IllegalArgumentException("Argument \"vehicleId\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"vehicleId\" is missing and does not have an android:defaultValue")
            }
            val __vehicleCode : Int
            if (bundle.containsKey("vehicleCode")) {
                __vehicleCode = bundle.getInt("vehicleCode")
            } else {
                throw IllegalArgumentException("Required argument \"vehicleCode\" is missing and does not have an android:defaultValue")
            }
            return WorkOrderFragmentArgs(__workOrderId, __vehicleId, __vehicleCode)
        }
    }
}
