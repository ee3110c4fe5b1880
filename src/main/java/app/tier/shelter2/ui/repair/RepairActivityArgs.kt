/*
 * Moves the repair activity's one required Vehicle argument to and from a Bundle under the key
 * "vehicle". toBundle checks at runtime which interface Vehicle implements, trying Parcelable
 * before Serializable, and throws if it is neither. fromBundle reads the value back and rejects a
 * missing key or a null value, so every instance it returns holds a vehicle.
 */
package app.tier.shelter2.ui.repair

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import app.tier.shelter2.model.Vehicle
import java.io.Serializable

data class RepairActivityArgs(
  val vehicle: Vehicle
) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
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
    fun fromBundle(bundle: Bundle): RepairActivityArgs {
      // Uses this class's loader so the vehicle's own class can be unmarshalled from the bundle.
      bundle.classLoader = RepairActivityArgs::class.java.classLoader
      val __vehicle : Vehicle?
      if (bundle.containsKey("vehicle")) {
        if (Parcelable::class.java.isAssignableFrom(Vehicle::class.java) ||
            Serializable::class.java.isAssignableFrom(Vehicle::class.java)) {
          // A Bundle can hold a null value under a present key, so the cast is nullable and null
          // is checked next.
          __vehicle = bundle.get("vehicle") as Vehicle?
        } else {
          throw UnsupportedOperationException(Vehicle::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        if (__vehicle == null) {
          throw IllegalArgumentException("Argument \"vehicle\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"vehicle\" is missing and does not have an android:defaultValue")
      }
      return RepairActivityArgs(__vehicle)
    }
  }
}
