/*
 * Keeps the logged-in user in an in-memory relay and a per-install device id in shared
 * preferences. Callers cache the user first; login state, role and user reads then reflect the
 * latest cached value.
 */
package app.tier.shelter2.datasource

import android.content.SharedPreferences

import androidx.core.content.edit

import app.tier.shelter2.model.ShelterUser
import app.tier.shelter2.utils.valueToMaybe

import com.jakewharton.rxrelay2.BehaviorRelay

import io.reactivex.Maybe
import io.reactivex.Single

import java.util.UUID

class UserDataSource(private val prefs: SharedPreferences) {

  private val userCache = BehaviorRelay.create<ShelterUser>()

  fun isLoggedIn(): Single<Boolean> {
    // Evaluated at subscription time, not creation; true once any user was cached, since nothing
    // here clears the relay.
    return Single.fromCallable { userCache.value != null }
  }

  fun getRole(): Maybe<ShelterUser.Role> {
    return userCache.valueToMaybe()
      .flatMap {
        // A user without a role completes empty instead of emitting null.
        return@flatMap if (it.role != null) {
          Maybe.just(it.role)
        } else {
          Maybe.empty()
        }
      }
  }

  fun cacheUser(user: ShelterUser) {
    userCache.accept(user)
  }

  fun getUser(): Maybe<ShelterUser> {
    return userCache.valueToMaybe()
  }

  fun getDeviceUID(): Single<String> {
    return Single.create { emitter ->
      val deviceUID = prefs.getString(DEVICE_UID_KEY, null) ?: run {
        val uid = UUID.randomUUID().toString()
        prefs.edit { putString(DEVICE_UID_KEY, uid) }
        uid
      }
      emitter.onSuccess(deviceUID)
    }
  }

  companion object {
    private const val DEVICE_UID_KEY = "device_uid"
  }

}
