/*
 * Runs on every request. If the held context is still alive and reports no connection, it
 * broadcasts a no-network message, except in the UITest build type, and still sends the request.
 * The request then proceeds with the timeout from an ExtendedTimeOut tag when one is attached.
 */
package app.tier.shelter2.network

import android.content.Context

import app.tier.shelter2.BuildConfig
import app.tier.shelter2.R
import app.tier.shelter2.datasource.VehicleApiDataSource
import app.tier.shelter2.utils.broadcastMessage
import app.tier.shelter2.utils.isNetworkConnectionAvailable

import java.lang.ref.WeakReference

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Broadcasts [R.string.error_no_network] when [context] has no network connection,
 * and applies an extended timeout to requests tagged with one.
 *
 */
class NetworkConnectionInterceptor(context: Context) : Interceptor {

    /**
     * Held as a weak reference so the interceptor does not keep the context alive; once the
     * context is collected, the connectivity check is skipped.
     */
    private val context: WeakReference<Context> = WeakReference(context)

    override fun intercept(chain: Interceptor.Chain): Response {

        context.get()?.let {
            if (!it.isNetworkConnectionAvailable() && BuildConfig.BUILD_TYPE != "UITest") {
                it.broadcastMessage("event_connectivity", "NET_ERR", R.string.error_no_network)
            }
        }

        // The tag's time and unit set both the connect and read timeouts; without a tag, the
        // client's defaults apply.
        return chain.request().tag(VehicleApiDataSource.ExtendedTimeOut::class.java)?.let {
            chain.withConnectTimeout(it.time, it.unit)
                .withReadTimeout(it.time, it.unit)
                .proceed(chain.request())
        } ?: chain.proceed(chain.request())

    }

}
