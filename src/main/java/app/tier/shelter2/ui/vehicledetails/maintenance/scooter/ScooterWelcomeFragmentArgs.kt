/*
 * Holds the one required vehicle argument of the welcome screen and converts it to and from a
 * Bundle under the key "vehicle". Reflection at run time decides whether Vehicle is stored as
 * Parcelable or Serializable. If Vehicle implements neither interface, toBundle and fromBundle
 * both throw UnsupportedOperationException. fromBundle also throws IllegalArgumentException when
 * the key is absent or holds null.
 */
package app.tier.shelter2.ui.vehicledetails.maintenance.scooter

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import app.tier.shelter2.model.Vehicle
import java.io.Serializable

data class ScooterWelcomeFragmentArgs(
    val vehicle: Vehicle
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        // Parcelable is checked first, so a Vehicle that implements both interfaces is stored as
        // Parcelable.
        if (Parcelable::class.java.isAssignableFrom(Vehicle::class.java)) {
            result.putParcelable("vehicle", this.vehicle as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(Vehicle::class.java)) {
            result.putSerializable("vehicle", this.vehicle as Serializable)
        } else {
            throw UnsupportedOperationException(Vehicle::class.java.name +
                    " must implement Parcelable or Serializable or must be an Enum.")
        }
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): ScooterWelcomeFragmentArgs {
            // The bundle uses this class's loader so the stored Vehicle can be rebuilt when it is
            // read.
            bundle.classLoader = ScooterWelcomeFragmentArgs::class.java.classLoader
            val __vehicle : Vehicle?
            if (bundle.containsKey("vehicle")) {
                if (Parcelable::class.java.isAssignableFrom(Vehicle::class.java)
                        || Serializable::class.java.isAssignableFrom(Vehicle::class.java)) {
                    __vehicle = bundle.get("vehicle") as Vehicle?
                } else {
                    throw UnsupportedOperationException(Vehicle::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
                // The key exists but was stored with a null value.
                if (__vehicle == null) {
                    throw IllegalArgumentException("Argument \"vehicle\" is marked as non-null but was " +
                            "passed a null value.")
                }
            } else {
                // Reached only when the key is absent; no default is supplied.
                throw IllegalArgumentException("Required argument \"vehicle\" is missing and does not have" +
                        " an android:defaultValue")
            }
            return ScooterWelcomeFragmentArgs(__vehicle)
        }
    }
}
