/*
 * Carries a single mechanicId navigation argument, writing it to a Bundle under the key
 * "mechanicId" and reading it back from one. toBundle and fromBundle must use the same key, and a
 * missing key yields -1.
 */
package app.tier.shelter2.ui.userdetail.detail

import android.os.Bundle
import androidx.navigation.NavArgs
import kotlin.jvm.JvmStatic

data class UserDetailFragmentArgs(
    val mechanicId: Int = -1
) : NavArgs {
    fun toBundle(): Bundle {
        val __result = Bundle()
        __result.putInt("mechanicId", this.mechanicId)
        return __result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): UserDetailFragmentArgs {
            bundle.classLoader = UserDetailFragmentArgs::class.java.classLoader
            val __mechanicId : Int
            if (bundle.containsKey("mechanicId")) {
                __mechanicId = bundle.getInt("mechanicId")
            } else {
                // This matches the constructor default, so a Bundle without the key gives the same
                // value as UserDetailFragmentArgs().
                __mechanicId = -1
            }
            return UserDetailFragmentArgs(__mechanicId)
        }
    }
}
