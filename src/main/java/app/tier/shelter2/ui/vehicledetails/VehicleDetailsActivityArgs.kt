/*
 * Converts the vehicle details screen's arguments to and from a Bundle: a required vehicle and an
 * allowVehicleInteractions flag that defaults to true. toBundle stores the vehicle as Parcelable
 * or Serializable, depending on which interface the Vehicle class implements. fromBundle reads it
 * back with an untyped get, so both directions work only if Vehicle implements one of the two. A
 * missing or null vehicle makes fromBundle throw, while a missing flag falls back to true.
 */
package app.tier.shelter2.ui.vehicledetails

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import app.tier.shelter2.model.Vehicle
import kotlin.jvm.JvmStatic

data class VehicleDetailsActivityArgs(
    val vehicle: Vehicle,
    val allowVehicleInteractions: Boolean = true
) : NavArgs {
    @Suppress("CAST_NEVER_SUCCEEDS")
    fun toBundle(): Bundle {
        val __result = Bundle()
        // The check runs on the class, not the instance, so every call for a given Vehicle type
        // takes the same branch. Parcelable wins if both interfaces are implemented.
        if (Parcelable::class.java.isAssignableFrom(Vehicle::class.java)) {
            __result.putParcelable("vehicle", this.vehicle as Parcelable)
        } else if (java.io.Serializable::class.java.isAssignableFrom(Vehicle::class.java)) {
            __result.putSerializable("vehicle", this.vehicle as java.io.Serializable)
        } else {
            throw UnsupportedOperationException(Vehicle::class.java.name +
                    " must implement Parcelable or Serializable or must be an Enum.")
        }
        __result.putBoolean("allowVehicleInteractions", this.allowVehicleInteractions)
        return __result
    }

    @Suppress("CAST_NEVER_SUCCEEDS")
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): VehicleDetailsActivityArgs {
            // The class loader is set before any read so that parcelled values can be rebuilt with
            // the app's classes.
            bundle.classLoader = VehicleDetailsActivityArgs::class.java.classLoader
            val __vehicle : Vehicle?
            if (bundle.containsKey("vehicle")) {
                if (Parcelable::class.java.isAssignableFrom(Vehicle::class.java) ||
                            java.io.Serializable::class.java.isAssignableFrom(Vehicle::class.java)) {
                    // An untyped get reads either stored form. The cast throws ClassCastException
                    // if the key holds some other type.
                    __vehicle = bundle.get("vehicle") as Vehicle?
                } else {
                    throw UnsupportedOperationException(Vehicle::class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
                }
                if (__vehicle == null) {
                    throw IllegalArgumentException("Argument \"vehicle\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"vehicle\" is missing and does not have an android:defaultValue")
            }
            val __allowVehicleInteractions : Boolean
            if (bundle.containsKey("allowVehicleInteractions")) {
                __allowVehicleInteractions = bundle.getBoolean("allowVehicleInteractions")
            } else {
                // This is the same default as the constructor, so omitting the key leaves
                // interactions allowed.
                __allowVehicleInteractions = true
            }
            return VehicleDetailsActivityArgs(__vehicle, __allowVehicleInteractions)
        }
    }
}
