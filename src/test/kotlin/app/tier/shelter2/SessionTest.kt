/*
 * Tests signing in and the session's error handling on Robolectric, against the test server. The
 * sign-in tests feed Google sign-in results into `AuthenticationActivity` and check the next
 * screen, the first calls and that Firebase is signed out after a failure. The rejection test
 * signs in each account in turn, sends one HTTP call on a background thread, and waits through
 * `restartedSignIn` for the sign-in restart whose error extra names the expected message. It also
 * checks which failures `shouldBeRecorded` reports and that a missing network shows its message.
 */
package app.tier.shelter2

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import app.tier.shelter2.ui.authentication.AuthenticationActivity
import app.tier.shelter2.ui.main.MainActivity
import app.tier.shelter2.ui.splash.SplashActivity
import app.tier.shelter2.utils.shouldBeRecorded
import com.google.firebase.auth.FirebaseAuth
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.Retrofit
import java.io.IOException
import java.time.Duration
import java.util.Collections
import kotlin.concurrent.thread

class SessionTest : AppTest() {

    @Test
    fun signInNeedsPrivacyConsentThenRegistersTheDeviceAndOpensMain() {
        val signIn = launch(AuthenticationActivity::class.java)
        // The sign-in button starts disabled.
        assertFalse(signInButton(signIn).isEnabled)

        // A successful Google result for a registered account goes on to the main screen.
        shadowOf(signIn).receiveResult(startGoogleSignIn(signIn), Activity.RESULT_OK, account("mike.mechanic@example.com"))

        follow(MainActivity::class.java)
        assertTrue(signIn.isFinishing)
        // The device is registered as the active one before the user is loaded.
        assertEquals(listOf("PATCH /me/active-device", "GET /me"), server.requests.take(2))
    }

    @Test
    fun cancelledOrFailedSignInSignsOutAndLetsTheUserTryAgain() {
        val signIn = launch(AuthenticationActivity::class.java)

        // An empty result counts as a cancelled sign-in: the button is enabled again and no
        // failure text appears.
        shadowOf(signIn).receiveResult(startGoogleSignIn(signIn), Activity.RESULT_OK, Intent())
        waitUntil { signInButton(signIn).isEnabled }
        assertFalse(texts(signIn).contains("Sign in failed"))

        // With the server stopped, the call after Google sign-in fails, the failure is shown and
        // Firebase is signed out.
        server.stop()
        shadowOf(signIn).receiveResult(startGoogleSignIn(signIn), Activity.RESULT_OK, account("mike.mechanic@example.com"))
        waitUntil { texts(signIn).contains("Sign in failed") && signInButton(signIn).isEnabled }
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun forbiddenAnswerLogsOutAndRestartsSignInWithItsMessage() {
        val signIn = launch(AuthenticationActivity::class.java)

        shadowOf(signIn).receiveResult(startGoogleSignIn(signIn), Activity.RESULT_OK, account("rita.suspended@example.com"))

        // Taken first, because the restart intent is queued while the old screen is still up.
        val restart = restartedSignIn()
        // The old screen reports its failure before the restarted one is up, as on a device.
        waitUntil { texts(signIn).contains("Sign in failed") }
        val restarted = launch(AuthenticationActivity::class.java, restart)
        waitUntil { texts(restarted).contains("Your account is suspended") }
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun eachRejectionRestartsSignInWithTheMessageForItsCode() {
        val app = RuntimeEnvironment.getApplication()
        // `newBuilder` keeps the app's interceptors, so each client below adds its own step after
        // them.
        val client = GlobalContext.get().get<Retrofit>().callFactory() as OkHttpClient
        // A server that rejects the session's token with 401: the token is dropped after the app's
        // interceptors have seen it.
        val unauthorized = client.newBuilder()
            .addInterceptor { it.proceed(it.request().newBuilder().removeHeader("X-Auth-Token").build()) }
            .build()
        // Answers with a plain-text body in place of the server's, to check a rejection whose body
        // is not JSON.
        val notJson = client.newBuilder()
            .addInterceptor { it.proceed(it.request()).newBuilder().body("Forbidden".toResponseBody()).build() }
            .build()
        // Each caller still reads the body of the answer that logged the session out.
        val bodies = Collections.synchronizedList(mutableListOf<String>())
        // Each case pairs a client, an account and a path with the message the restart must carry.
        val cases = listOf(
            Triple(unauthorized, "mike.mechanic@example.com", "/me") to "Unauthorized",
            Triple(client, "", "/me") to "Unauthorized",
            Triple(client, "nobody@example.com", "/me") to "You are not a registered user",
            Triple(client, "sam.expired@example.com", "/me") to "Your access has expired",
            Triple(client, "tom.mechanic@example.com", "/me") to "You signed in on another device",
            Triple(client, "rita.suspended@example.com", "/me") to "Your account is suspended",
            Triple(client, "mike.mechanic@example.com", "/warehouse/stat/leaderboard") to "Operation not permitted",
            Triple(notJson, "rita.suspended@example.com", "/me") to "Not found",
        )
        for ((request, message) in cases) {
            val (http, email, path) = request
            signIn(email)
            // Sent off the test thread, so the test thread can wait for the restart; `runCatching`
            // keeps a failed call from ending the thread.
            thread { runCatching { http.newCall(Request.Builder().url(server.url + path).build()).execute().use { bodies += it.body!!.string() } } }

            val restart = restartedSignIn()
            // The extra holds a string resource id, with -1 when it is missing, and the assertion
            // names the account and path.
            assertEquals("$email $path", message, app.getString(restart.getIntExtra(AuthenticationActivity.EXTRA_AUTH_ERR, -1)))
            assertNull(FirebaseAuth.getInstance().currentUser)
        }
        // Every call must still have read its body, the plain "Forbidden" one included.
        waitUntil { bodies.size == cases.size }
        assertTrue(bodies.toString(), "Forbidden" in bodies)
    }

    @Test
    fun unexpectedFailuresAreRecordedAndNotFoundOnlyWhenAsked() {
        val notFound = HttpException(Response.error<Unit>(404, "{}".toResponseBody()))
        // A 404 is recorded unless the caller asks to ignore not-found answers.
        assertTrue(notFound.shouldBeRecorded())
        assertFalse(notFound.shouldBeRecorded(ignoreHttpNotFoundException = true))
        assertTrue(IllegalStateException().shouldBeRecorded(ignoreHttpNotFoundException = true))
        // A failure caused by an `IOException` is not recorded.
        assertFalse(RuntimeException(IOException()).shouldBeRecorded())
    }

    @Test
    fun requestWithoutNetworkShowsTheNoNetworkMessage() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // A null active network makes the app see no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        signIn("mike.mechanic@example.com")

        val splash = launch(SplashActivity::class.java)

        // Each request shows the message again, and a message waits for the one before to slide
        // away: let that time pass.
        waitUntil {
            // Each poll moves the looper clock 100 ms on, so queued messages can slide away and
            // the next one appears.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            texts(splash).contains("No network connection")
        }
    }

    /** Waits for the app to restart the sign-in screen with an error, and returns its Intent. */
    private fun restartedSignIn(): Intent {
        val application = shadowOf(RuntimeEnvironment.getApplication())
        var restart: Intent? = null
        waitUntil {
            // Only a started activity carrying the error extra counts; others are taken off the
            // queue and skipped.
            application.nextStartedActivity?.takeIf { it.hasExtra(AuthenticationActivity.EXTRA_AUTH_ERR) }
                ?.also { restart = it } != null
        }
        // The restart must open the sign-in screen itself.
        assertEquals(AuthenticationActivity::class.java.name, restart!!.component?.className)
        return restart!!
    }
}
