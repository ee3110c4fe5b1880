/*
 * Carries the single vehicleId navigation argument between a Bundle and a typed object, and
 * rejects bundles without a usable value.
 */
package app.tier.shelter2.ui.vehicledetails.maintenance.scooter

import android.os.Bundle
import androidx.navigation.NavArgs

data class ScooterTestDriveFragmentArgs(
  val vehicleId: String
) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("vehicleId", this.vehicleId)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): ScooterTestDriveFragmentArgs {
      // Lets the bundle resolve classes with this class's loader before it is read.
      bundle.setClassLoader(ScooterTestDriveFragmentArgs::class.java.getClassLoader())
      val __vehicleId : String?
      if (bundle.containsKey("vehicleId")) {
        __vehicleId = bundle.getString("vehicleId")
        // A key that is present but mapped to null fails differently from a missing key, so the
        // two messages tell the cases apart.
        if (__vehicleId == null) {
          throw IllegalArgumentException("Argument \"vehicleId\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"vehicleId\" is missing and does not have an android:defaultValue")
      }
      return ScooterTestDriveFragmentArgs(__vehicleId)
    }
  }
}
