/*
 * Carries the single required Vehicle argument of the welcome screen into and out of a Bundle
 * under the key "vehicle". toBundle stores it as Parcelable or Serializable, whichever the Vehicle
 * class implements. fromBundle reads it back and throws when the key is absent or holds null.
 */
package app.tier.shelter2.ui.vehicledetails.maintenance.moped

import android.os.Bundle
import android.os.Parcelable

import androidx.navigation.NavArgs

import app.tier.shelter2.model.Vehicle

import java.io.Serializable

data class MopedWelcomeFragmentArgs(
    val vehicle: Vehicle
) : NavArgs {
    @Suppress("CAST_NEVER_SUCCEEDS")
    fun toBundle(): Bundle {
        val result = Bundle()
        // Parcelable is checked first, so a Vehicle implementing both interfaces is stored as
        // Parcelable. One implementing neither makes this throw UnsupportedOperationException.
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
        fun fromBundle(bundle: Bundle): MopedWelcomeFragmentArgs {
            // The bundle is given this class loader so the Vehicle class can be unmarshalled when
            // the value is read.
            bundle.classLoader = MopedWelcomeFragmentArgs::class.java.classLoader
            val __vehicle : Vehicle?
            if (bundle.containsKey("vehicle")) {
                if (Parcelable::class.java.isAssignableFrom(Vehicle::class.java) ||
                        Serializable::class.java.isAssignableFrom(Vehicle::class.java)) {
                    __vehicle = bundle.get("vehicle") as Vehicle?
                } else {
                    throw UnsupportedOperationException(Vehicle::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
                // A key that is present but holds null fails here, while a missing key fails in
                // the else branch below.
                if (__vehicle == null) {
                    throw IllegalArgumentException("Argument \"vehicle\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"vehicle\" is missing and does not have an android:defaultValue")
            }
            return MopedWelcomeFragmentArgs(__vehicle)
        }
    }
}
