/*
 * Holds this screen's required vehicle id argument and converts it to and from a Bundle under the
 * key vehicleId. Reading toBundle output back with fromBundle gives an equal object.
 */
package app.tier.shelter2.ui.vehicledetails.maintenance.moped

import android.os.Bundle

import androidx.navigation.NavArgs

data class MopedManualCheck2FragmentArgs(
  val vehicleId: String
) : NavArgs {
  fun toBundle(): Bundle {
    val __result = Bundle()
    __result.putString("vehicleId", this.vehicleId)
    return __result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): MopedManualCheck2FragmentArgs {
      bundle.setClassLoader(MopedManualCheck2FragmentArgs::class.java.classLoader)
      // A missing key and a key mapped to null both throw IllegalArgumentException, so a returned
      // object always has a non-null id.
      val __vehicleId : String?
      if (bundle.containsKey("vehicleId")) {
        __vehicleId = bundle.getString("vehicleId")
        if (__vehicleId == null) {
          throw IllegalArgumentException("Argument \"vehicleId\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"vehicleId\" is missing and does not have an android:defaultValue")
      }
      return MopedManualCheck2FragmentArgs(__vehicleId)
    }
  }
}
