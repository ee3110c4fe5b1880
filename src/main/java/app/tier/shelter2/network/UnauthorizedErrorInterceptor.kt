/*
 * Passes each request through unchanged. When the response is 401 and a non-empty auth token is
 * available, it logs the user out with an error message and restarts the app through the held
 * context. Every path returns the original response.
 */
package app.tier.shelter2.network

import android.content.Context

import app.tier.shelter2.R
import app.tier.shelter2.ui.authentication.AuthenticationActivity
import app.tier.shelter2.utils.logoutWithError
import app.tier.shelter2.utils.restartApplicationWithExtra

import java.lang.ref.WeakReference

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Logs out with "AUTH_ERR" | [R.string.error_not_foud]
 * when api request returns 401 [HTTP_CODE_UNAUTHORIZED] while an auth token is present
 *
 */
class UnauthorizedErrorInterceptor(ctx: Context, private val tokenProvider: TokenProvider) : Interceptor {

    private val context: WeakReference<Context> = WeakReference(ctx)

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalResponse = chain.proceed(chain.request())
        // The token is fetched after the response arrives and blocks the thread; an empty Maybe
        // yields the default "", which suppresses the logout.
        val token = tokenProvider.getAuthToken().blockingGet("")

        if (originalResponse.code == HTTP_CODE_UNAUTHORIZED) {
            if (token.isNotEmpty()) {
                context.get()?.let {
                    // Uses entry 0 of AuthenticationActivity.errors, falling back to
                    // error_not_foud when that entry is null.
                    val error = AuthenticationActivity.errors[0] ?: R.string.error_not_foud
                    // The callback forwards its key and message to restartApplicationWithExtra on
                    // the same context.
                    it.logoutWithError("AUTH_ERR", error) {key, message ->
                        it.restartApplicationWithExtra(key, message)
                    }
                }
            }

        }
        return originalResponse
    }


    companion object {
        const val HTTP_CODE_UNAUTHORIZED = 401
    }

}
