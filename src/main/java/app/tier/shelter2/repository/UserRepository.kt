/*
 * Gives access to the signed-in user. Login state and role come only from the local store, while
 * the user is read from the store and fetched from the API only when the store has none.
 */
package app.tier.shelter2.repository

import app.tier.shelter2.datasource.UserApiDataSource
import app.tier.shelter2.datasource.UserDataSource
import app.tier.shelter2.model.ShelterUser
import io.reactivex.Maybe
import io.reactivex.Single

class UserRepository(
    private val api: UserApiDataSource,
    private val store: UserDataSource
) {
    fun isLoggedIn(): Single<Boolean> {
        return store.isLoggedIn()
    }

    fun getRole(): Maybe<ShelterUser.Role> {
        return store.getRole()
    }

    /**
     * Successful API responses are cached in the store. setActiveWarehouse does the same, so the
     * stored user tracks the latest copy returned by the server.
     */
    fun fetchUser(): Single<ShelterUser> {
        return api.getUser()
            .doOnSuccess { store.cacheUser(it) }
    }

    fun getUser(): Single<ShelterUser> {
        return store.getUser().switchIfEmpty(fetchUser())
    }

    fun updateDeviceId(): Single<ShelterUser> {
        // The device id is read from the store first, and the API call runs only after it is
        // emitted. The user returned by this call is not cached.
        return store.getDeviceUID()
            .flatMap { api.updateActiveDevice(it) }
    }

    fun setActiveWarehouse(warehouseId: Int): Single<ShelterUser> {
        return api.updateActiveWarehouse(warehouseId)
            .doOnSuccess { store.cacheUser(it) }
    }
}
