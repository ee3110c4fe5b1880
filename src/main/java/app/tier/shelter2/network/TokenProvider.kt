/*
 * Supplies the auth token and device ID that RetrofitManager's interceptor adds as request
 * headers. DataSource refreshes a Firebase token and reads the device ID from UserDataSource;
 * Constant returns fixed values.
 */
package app.tier.shelter2.network

import app.tier.shelter2.datasource.UserDataSource

import io.reactivex.Maybe
import io.reactivex.Single

interface TokenProvider {
    /**
     * A Maybe, so an empty result lets requests go out without the auth header.
     */
    fun getAuthToken(): Maybe<String>
    fun getDeviceUID(): Single<String>

    class DataSource(
        private val firebaseTokenManager: FirebaseTokenManager,
        private val dataSource: UserDataSource
    ) : TokenProvider {
        override fun getAuthToken(): Maybe<String> =
            firebaseTokenManager.refreshFirebaseToken().toMaybe()

        override fun getDeviceUID(): Single<String> = dataSource.getDeviceUID()
    }

    class Constant(private val value: String) : TokenProvider {
        override fun getAuthToken(): Maybe<String> = Maybe.just(value)
        /**
         * The device ID is the same literal whatever value is given.
         */
        override fun getDeviceUID(): Single<String> = Single.just("UUID")
    }

}
