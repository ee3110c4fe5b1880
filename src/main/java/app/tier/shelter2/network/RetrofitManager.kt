/*
 * Builds a Retrofit instance from a RetrofitConfig. The constructor prepares an OkHttp builder,
 * with a disk cache when a context exists. create then adds a header interceptor, a logging
 * interceptor and, if there is a context, the connectivity and error interceptors. Finally it
 * builds a client that decodes with the configured Moshi and returns RxJava2 types. The
 * interceptors run in the order they are added, so the others see the request only after the
 * headers are set.
 */
package app.tier.shelter2.network

import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory

class RetrofitManager(private val config: RetrofitConfig) {

    private val httpClientBuilder: OkHttpClient.Builder

    init {
        // The cache lives in the context's cacheDir and is capped at CACHE_SIZE bytes.
        httpClientBuilder = config.context?.let {
            val cacheDir = it.cacheDir
            val cache = Cache(cacheDir, CACHE_SIZE)
            OkHttpClient.Builder()
                .cache(cache)
        } ?: OkHttpClient.Builder()
    }

    fun create(): Retrofit {

        // The level is fixed at NONE, so the logging interceptor records nothing.
        val logLevel = HttpLoggingInterceptor.Level.NONE

        with(httpClientBuilder) {

            addInterceptor(object : Interceptor {
                override fun intercept(chain: Interceptor.Chain): Response {
                    val request = chain.request()
                    val builder = request.newBuilder()
                        .method(request.method, request.body)
                    // blockingGet blocks the OkHttp thread until the token source finishes; an
                    // empty Maybe gives null, and the auth header is then left out.
                    config.tokenProvider.getAuthToken().blockingGet()?.let {
                        builder.addHeader("X-Auth-Token", it)
                    }
                    // blockingGet throws if the device ID source fails.
                    builder.addHeader("X-Device-ID", config.tokenProvider.getDeviceUID().blockingGet())
                    builder.addHeader("X-Request-Config", "excludeVehicleStats:true")
                    return chain.proceed(builder.build())
                }
            })

            addInterceptor(HttpLoggingInterceptor().setLevel(logLevel))

            // Connectivity, 403 and 401 handling are added only when a context is present.
            config.context?.let {
                addInterceptor(NetworkConnectionInterceptor(it))
                addInterceptor(ForbiddenErrorInterceptor(it, config.moshi))
                addInterceptor(UnauthorizedErrorInterceptor(it, config.tokenProvider))
            }

        }

        return Retrofit.Builder()
            .client(httpClientBuilder.build())
            .baseUrl(config.url)
            .addConverterFactory(MoshiConverterFactory.create(config.moshi))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
    }

    companion object {
        // 4 MiB http cache
        private const val CACHE_SIZE = 4L * 1024L * 1024L
    }

}
