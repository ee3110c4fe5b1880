/*
 * Carries the one required vehicleId argument for the scooter functional check screen. It writes
 * and reads that value in a Bundle under the key "vehicleId".
 */
package app.tier.shelter2.ui.vehicledetails.maintenance.scooter

import android.os.Bundle

import androidx.navigation.NavArgs

data class ScooterFunctionalCheckFragmentArgs(
    val vehicleId: String
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("vehicleId", this.vehicleId)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): ScooterFunctionalCheckFragmentArgs {
            // The class loader is set before reading, so values in the bundle are unparceled with
            // this app's classes.
            bundle.setClassLoader(ScooterFunctionalCheckFragmentArgs::class.java.classLoader)
            val __vehicleId : String?
            if (bundle.containsKey("vehicleId")) {
                __vehicleId = bundle.getString("vehicleId")
                if (__vehicleId == null) {
                    throw IllegalArgumentException("Argument \"vehicleId\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"vehicleId\" is missing and does not have an android:defaultValue")
            }
            return ScooterFunctionalCheckFragmentArgs(__vehicleId)
        }
    }
}
