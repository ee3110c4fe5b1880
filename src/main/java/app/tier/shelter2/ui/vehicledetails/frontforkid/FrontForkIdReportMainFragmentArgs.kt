/*
 * Holds the report screen's navigation arguments and converts them to and from a Bundle under the
 * keys "vehicleCode" and "frontForkId". vehicleCode is required and frontForkId is optional.
 */
package app.tier.shelter2.ui.vehicledetails.frontforkid

import android.os.Bundle
import androidx.navigation.NavArgs

data class FrontForkIdReportMainFragmentArgs(
    val vehicleCode: Int,
    val frontForkId: String? = null
) : NavArgs {
    @Suppress("UNCHECKED_CAST")
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putInt("vehicleCode", this.vehicleCode)
        result.putString("frontForkId", this.frontForkId)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): FrontForkIdReportMainFragmentArgs {
            // Unmarshalling uses this class's class loader.
            bundle.classLoader = FrontForkIdReportMainFragmentArgs::class.java.classLoader
            val __vehicleCode : Int
            if (bundle.containsKey("vehicleCode")) {
                __vehicleCode = bundle.getInt("vehicleCode")
            } else {
                // vehicleCode has no default, so a bundle without it is rejected here rather than
                // later.
                throw IllegalArgumentException("Required argument \"vehicleCode\" is missing and does not have an android:defaultValue")
            }
            var __frontForkId : String? = null
            // An absent key leaves the ID null, and a key stored with a null value also yields
            // null.
            if (bundle.containsKey("frontForkId")) {
                __frontForkId = bundle.getString("frontForkId")
            }
            return FrontForkIdReportMainFragmentArgs(__vehicleCode, __frontForkId)
        }
    }
}
