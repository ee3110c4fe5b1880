/*
 * Holds the inputs RetrofitManager needs; a null context means it adds no HTTP cache and no
 * context-bound interceptors.
 */
package app.tier.shelter2.network

import android.content.Context

import com.squareup.moshi.Moshi

data class RetrofitConfig(
    val context: Context? = null,
    val moshi: Moshi,
    val tokenProvider: TokenProvider,
    val url: String
)
