/*
 * Classifies throwables for error recording by unwrapping them to their root cause first. A
 * wrapped IOException therefore still counts as a network error and is skipped.
 */
package app.tier.shelter2.utils

import app.tier.shelter2.exception.FirebaseUserNotFoundException
import app.tier.shelter2.exception.TokenInvalidException

import java.io.IOException
import java.net.HttpURLConnection

import retrofit2.HttpException

/**
 * Expected failures are judged by their root cause: network and interruption errors, invalid
 * tokens, missing Firebase users and, when asked, 404s are not recorded.
 */
fun Throwable.shouldBeRecorded(ignoreHttpNotFoundException: Boolean = false): Boolean {
    val cause = getRootCause()
    val isNetworkException = cause is IOException || cause is InterruptedException
    // The flag defaults to false, so 404 responses are recorded unless the caller opts out.
    val isHttpNotFoundException = ignoreHttpNotFoundException && cause.isHttpNotFoundException()
    val isTokenInvalidException = cause is TokenInvalidException
    val isFirebaseUserNotFoundException = cause is FirebaseUserNotFoundException
    return !isNetworkException &&
            !isHttpNotFoundException &&
            !isTokenInvalidException &&
            !isFirebaseUserNotFoundException
}

/**
 * Only a Retrofit HttpException with code 404 matches; other throwables return false.
 */
fun Throwable.isHttpNotFoundException(): Boolean = this is HttpException && code() == HttpURLConnection.HTTP_NOT_FOUND

fun Throwable.getRootCause(): Throwable {
    var rootCause: Throwable = this
    // Stops at a throwable with no cause or whose cause is itself. For example, RuntimeException
    // wrapping IOException yields the IOException.
    while (rootCause.cause != null && rootCause.cause != rootCause) {
        rootCause = rootCause.cause!!
    }
    return rootCause
}
