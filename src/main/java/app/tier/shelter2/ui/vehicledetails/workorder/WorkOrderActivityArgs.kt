/*
 * Converts the three required work order navigation arguments to and from a Bundle. toBundle
 * writes each field under its own name as the key, and fromBundle reads the same keys back, so the
 * key strings in both methods must stay identical. fromBundle throws IllegalArgumentException when
 * any key is absent, so partial bundles never produce an instance.
 */
package app.tier.shelter2.ui.vehicledetails.workorder

import android.os.Bundle
import androidx.navigation.NavArgs

data class WorkOrderActivityArgs(
  val workOrderId: Int,
  val vehicleId: String,
  val vehicleCode: Int
) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putInt("workOrderId", this.workOrderId)
    result.putString("vehicleId", this.vehicleId)
    result.putInt("vehicleCode", this.vehicleCode)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): WorkOrderActivityArgs {
      // Points the bundle at this class's class loader before any value is read.
      bundle.classLoader = WorkOrderActivityArgs::class.java.classLoader
      val __workOrderId : Int
      if (bundle.containsKey("workOrderId")) {
        __workOrderId = bundle.getInt("workOrderId")
      } else {
        throw IllegalArgumentException("Required argument \"workOrderId\" is missing and does not have an android:defaultValue")
      }
      val __vehicleId : String?
      if (bundle.containsKey("vehicleId")) {
        __vehicleId = bundle.getString("vehicleId")
        // A present key can still hold null, which is rejected because vehicleId is a non-null
        // String.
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
      return WorkOrderActivityArgs(__workOrderId, __vehicleId, __vehicleCode)
    }
  }
}
