/*
 * Carries the three navigation arguments of the maintenance summary screen between a Bundle and a
 * typed value. toBundle writes each field under its own key. fromBundle reads the fields back by
 * the same keys. It falls back to false when openedFromHistory is absent and throws
 * IllegalArgumentException when vehicleId or maintenanceId is missing or vehicleId is null.
 */
package app.tier.shelter2.ui.vehicledetails.maintenance

import android.os.Bundle

import androidx.navigation.NavArgs

data class SummaryMainFragmentArgs(
  val openedFromHistory: Boolean = false,
  val vehicleId: String,
  val maintenanceId: Int
) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putBoolean("openedFromHistory", this.openedFromHistory)
    result.putString("vehicleId", this.vehicleId)
    result.putInt("maintenanceId", this.maintenanceId)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): SummaryMainFragmentArgs {
      // The class loader is set on the bundle before any value is read from it.
      bundle.classLoader = SummaryMainFragmentArgs::class.java.classLoader
      val __openedFromHistory : Boolean
      if (bundle.containsKey("openedFromHistory")) {
        __openedFromHistory = bundle.getBoolean("openedFromHistory")
      } else {
        __openedFromHistory = false
      }
      val __vehicleId : String?
      if (bundle.containsKey("vehicleId")) {
        __vehicleId = bundle.getString("vehicleId")
        // A key that is present but holds null is rejected too, because vehicleId is non-null in
        // the data class.
        if (__vehicleId == null) {
          throw IllegalArgumentException("Argument \"vehicleId\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"vehicleId\" is missing and does not have an android:defaultValue")
      }
      val __maintenanceId : Int
      if (bundle.containsKey("maintenanceId")) {
        // maintenanceId has no default, so a bundle without the key fails here rather than
        // yielding the 0 that getInt would return.
        __maintenanceId = bundle.getInt("maintenanceId")
      } else {
        throw IllegalArgumentException("Required argument \"maintenanceId\" is missing and does not have an android:defaultValue")
      }
      return SummaryMainFragmentArgs(__openedFromHistory, __vehicleId, __maintenanceId)
    }
  }
}
