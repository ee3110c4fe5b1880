/*
 * Carries the vehicle details screen's arguments and converts them to and from a Bundle under the
 * keys "vehicle" and "allowVehicleInteractions". toBundle stores the vehicle as Parcelable or
 * Serializable, depending on which interface Vehicle implements. fromBundle reads the vehicle back
 * with a plain get. Both directions must therefore use the same keys.
 */
package app.tier.shelter2.ui.vehicledetails

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import app.tier.shelter2.model.Vehicle
import java.io.Serializable

data class VehicleDetailsMainFragmentArgs(
    val vehicle: Vehicle,
    val allowVehicleInteractions: Boolean = true
) : NavArgs {

    fun toBundle(): Bundle = Bundle().also {
        // The check is on the Vehicle class, not the instance, so the same branch runs every time;
        // Parcelable wins if Vehicle implements both interfaces.
        if (Parcelable::class.java.isAssignableFrom(Vehicle::class.java)) {
            it.putParcelable("vehicle", this.vehicle as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(Vehicle::class.java)) {
            it.putSerializable("vehicle", this.vehicle as Serializable)
        } else {
            throw UnsupportedOperationException(Vehicle::class.java.name +
                    " must implement Parcelable or Serializable or must" +
                    " be an Enum.")
        }
        // The flag is always written, so a round trip keeps a false value instead of falling back
        // to the default.
        it.putBoolean("allowVehicleInteractions", this.allowVehicleInteractions)
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): VehicleDetailsMainFragmentArgs {
            // The class loader is set before any read so that a parcelled Vehicle can be
            // unmarshalled with this app's classes.
            bundle.classLoader = VehicleDetailsMainFragmentArgs::class.java.classLoader
            return VehicleDetailsMainFragmentArgs(
                    with(bundle) {
                        // A missing key throws here, while a key that is present but holds null
                        // passes this check and throws at the null check below.
                        if (!containsKey("vehicle")) {
                            throw IllegalArgumentException(
                                    "Required argument \"vehicle\" is missing and does" +
                                            " not have an android:defaultValue")
                        } else if (Parcelable::class.java.isAssignableFrom(Vehicle::class.java) ||
                                Serializable::class.java.isAssignableFrom(Vehicle::class.java)) {
                            get("vehicle") as Vehicle? ?: throw IllegalArgumentException("Argument \"vehicle\" is marked" +
                                    " as non-null but was passed a null value.")
                        } else {
                            throw UnsupportedOperationException(Vehicle::class.java.name +
                                    " must implement Parcelable or Serializable or must" +
                                    " be an Enum.")
                        }
                    },
                    with(bundle) {
                        // A missing flag defaults to true, the same as the constructor default;
                        // for example, a bundle holding only "vehicle" yields
                        // allowVehicleInteractions = true.
                        if (containsKey("allowVehicleInteractions")) {
                            getBoolean("allowVehicleInteractions")
                        } else {
                            true
                        }
                    }
            )
        }
    }
}
