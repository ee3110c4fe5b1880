/*
 * Converts the mechanicId argument to and from a Bundle, using -1 as the default.
 */
package app.tier.shelter2.ui.userdetail

import android.os.Bundle
import androidx.navigation.NavArgs

data class UserDetailActivityArgs(
    val mechanicId: Int = -1
) : NavArgs {
    @Suppress("CanBeVal", "DEPRECATION")
    fun toBundle(): Bundle {
        val __outBundle = Bundle()
        __outBundle.putInt("mechanicId", this.mechanicId)
        return __outBundle
    }

    companion object {
        @JvmStatic
        @Suppress("DEPRECATION")
        fun fromBundle(bundle: Bundle): UserDetailActivityArgs {
            bundle.classLoader = UserDetailActivityArgs::class.java.classLoader
            val __mechanicId : Int
            // A missing key gives -1, the same as the constructor default, so
            // fromBundle(toBundle()) returns an equal object.
            if (bundle.containsKey("mechanicId")) {
                __mechanicId = bundle.getInt("mechanicId")
            } else {
                __mechanicId = -1
            }
            return UserDetailActivityArgs(__mechanicId)
        }
    }
}
