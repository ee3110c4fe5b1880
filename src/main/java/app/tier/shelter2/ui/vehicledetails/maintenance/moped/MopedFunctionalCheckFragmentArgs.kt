/*
 * Holds the one required vehicle id argument of the functional check screen and converts it to and
 * from a Bundle under the key vehicleId. fromBundle throws IllegalArgumentException both for a
 * missing key and for a stored null, so any instance it returns has a non-null id.
 */
package app.tier.shelter2.ui.vehicledetails.maintenance.moped

import android.os.Bundle
import androidx.navigation.NavArgs

data class MopedFunctionalCheckFragmentArgs(
    val vehicleId: String
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("vehicleId", this.vehicleId)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): MopedFunctionalCheckFragmentArgs {
            // The class loader is set before reading, so the bundle can resolve its contents.
            bundle.setClassLoader(MopedFunctionalCheckFragmentArgs::class.java.classLoader)
            val __vehicleId : String?
            if (bundle.containsKey("vehicleId")) {
                __vehicleId = bundle.getString("vehicleId")
                if (__vehicleId == null) {
                    throw IllegalArgumentException("Argument \"vehicleId\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"vehicleId\" is missing and does not have an android:defaultValue")
            }
            return MopedFunctionalCheckFragmentArgs(__vehicleId)
        }
    }
}
