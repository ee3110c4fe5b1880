/*
 * Carries this fragment's single navigation argument, the vehicle id, to and from a Bundle under
 * the key "vehicleId". toBundle and fromBundle must use the same key for a round trip to work.
 */
package app.tier.shelter2.ui.vehicledetails.maintenance.moped

import android.os.Bundle

import androidx.navigation.NavArgs

data class MopedManualCheck3FragmentArgs(
  val vehicleId: String
) : NavArgs {
  fun toBundle(): Bundle {
    val __result = Bundle()
    __result.putString("vehicleId", this.vehicleId)
    return __result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): MopedManualCheck3FragmentArgs {
      bundle.classLoader = MopedManualCheck3FragmentArgs::class.java.classLoader
      val __vehicleId : String?
      if (bundle.containsKey("vehicleId")) {
        __vehicleId = bundle.getString("vehicleId")
        if (__vehicleId == null) {
          throw IllegalArgumentException("Argument \"vehicleId\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"vehicleId\" is missing and does not have an android:defaultValue")
      }
      return MopedManualCheck3FragmentArgs(__vehicleId)
    }
  }
}
