package app.tier.shelter2.network

import android.content.Context
import app.tier.shelter2.R
import app.tier.shelter2.model.ApiError
import app.tier.shelter2.model.ApiErrorResponse
import app.tier.shelter2.ui.authentication.AuthenticationActivity
import app.tier.shelter2.utils.logoutWithError
import app.tier.shelter2.utils.restartApplicationWithExtra
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import java.lang.ref.WeakReference
import okhttp3.Interceptor
import okhttp3.Response

/**
 * ForbiddenErrorInterceptor listens for HTTP 403 Forbidden responses
 * from the API. If detected, it logs the user out with a
 * corresponding error message.
 */
class ForbiddenErrorInterceptor(
    ctx: Context,
    private val moshi: Moshi
) : Interceptor {
    companion object {
        const val HTTP_CODE_FORBIDDEN = 403
    }

    /**
     * Held weakly so this interceptor does not keep the Context alive. If it has been collected, a
     * 403 passes through without logging out.
     */
    private val context: WeakReference<Context> = WeakReference(ctx)

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)

        if (response.code == HTTP_CODE_FORBIDDEN) {
            // A body that is empty, not JSON or a JSON null gives no error code, and the generic
            // message is shown.
            val apiError = parseAuthErrorResponse(response)

            context.get()?.also { ctx ->
                val errorMessage =
                    AuthenticationActivity.errors[apiError?.code] ?: R.string.error_not_foud

                ctx.logoutWithError("AUTH_ERR", errorMessage) { key, value ->
                    ctx.restartApplicationWithExtra(key, value)
                }
            }
        }

        // The 403 response is still returned to the caller after the logout is triggered, with its
        // body unread: only a peeked copy was parsed.
        return response
    }

    private fun parseAuthErrorResponse(response: Response): ApiError? {
        return runCatching { parseErrorResponse(response).errors.firstOrNull() }.getOrNull()
    }

    private fun parseErrorResponse(response: Response): ApiErrorResponse {
        val adapter = moshi.adapter(ApiErrorResponse::class.java)
        return adapter.fromJson(response.peekBody(Long.MAX_VALUE).string())
            ?: throw JsonDataException("Something went wrong during the response transformation!")
    }
}
