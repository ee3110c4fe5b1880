/*
 * Holds the single navigation argument batteryId and converts it to and from a Bundle under the
 * key "batteryId". fromBundle throws IllegalArgumentException when the key is missing or its value
 * is null, so a built instance always carries a non-null id.
 */
package app.tier.shelter2.ui.batterydetails

import android.os.Bundle
import androidx.navigation.NavArgs

data class BatteryDetailsFragmentArgs(
  val batteryId: String
) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("batteryId", this.batteryId)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): BatteryDetailsFragmentArgs {
      // The bundle is given this class's loader before any value is read from it.
      bundle.setClassLoader(BatteryDetailsFragmentArgs::class.java.classLoader)
      val __batteryId : String?
      if (bundle.containsKey("batteryId")) {
        __batteryId = bundle.getString("batteryId")
        if (__batteryId == null) {
          throw IllegalArgumentException("Argument \"batteryId\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"batteryId\" is missing and does not have an android:defaultValue")
      }
      return BatteryDetailsFragmentArgs(__batteryId)
    }
  }
}
