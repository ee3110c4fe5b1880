/*
 * Holds the one required navigation argument, the vehicle id, and converts it to and from a Bundle
 * under the key "vehicleId". fromBundle throws IllegalArgumentException when the key is missing or
 * its value is null, so a built instance always has an id. Both directions use the same key
 * string, so changing one means changing the other.
 */
package app.tier.shelter2.ui.vehicledetails.maintenance.moped

import android.os.Bundle

import androidx.navigation.NavArgs

data class MopedManualCheck1FragmentArgs(
  val vehicleId: String
) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("vehicleId", this.vehicleId)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): MopedManualCheck1FragmentArgs {
      // Sets the loader used to unparcel the bundle's values.
      bundle.classLoader = MopedManualCheck1FragmentArgs::class.java.classLoader
      val __vehicleId : String?
      if (bundle.containsKey("vehicleId")) {
        __vehicleId = bundle.getString("vehicleId")
        if (__vehicleId == null) {
          throw IllegalArgumentException("Argument \"vehicleId\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"vehicleId\" is missing and does not have an android:defaultValue")
      }
      return MopedManualCheck1FragmentArgs(__vehicleId)
    }
  }
}
