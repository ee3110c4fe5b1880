package app.tier.shelter2

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import app.tier.shelter2.datasource.VehicleApiDataSource
import app.tier.shelter2.model.Vehicle
import coil.util.CoilContentProvider
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit
import stubs.server.StubServer
import java.util.concurrent.atomic.AtomicInteger

/**
 * Runs the app as its manifest joins it (ShelterApplication, Koin, the real screens) under
 * Robolectric, against a fresh stub backend per test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected lateinit var server: StubServer

    @Before
    fun startServer() {
        // Android creates the manifest's content providers as the app starts, Robolectric only on
        // first use; Coil's hands Coil the context its image loader needs.
        Robolectric.setupContentProvider(CoilContentProvider::class.java)
        server = StubServer().start()
        System.setProperty("shelter.backend.url", server.url)
    }

    @After
    fun stopApp() {
        stopKoin()
        FirebaseAuth.getInstance().signOut()
        server.stop()
    }

    /** Signs in the Google account with this e-mail, as the sign-in screen does. */
    protected fun signIn(email: String) {
        FirebaseAuth.getInstance()
            .signInWithCredential(GoogleAuthProvider.getCredential(GoogleSignInAccount.ID_TOKEN_PREFIX + email, null))
    }

    protected fun signInButton(activity: Activity) = activity.findViewById<ViewGroup>(R.id.signInButton)

    protected fun account(email: String) = Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_EMAIL, email)

    /** Ticks the privacy box if needed, taps the sign-in button and returns the Intent it starts for a result. */
    protected fun startGoogleSignIn(activity: Activity): Intent {
        val privacy = activity.findViewById<CheckBox>(R.id.privacyCheckBox)
        if (!privacy.isChecked) privacy.performClick()
        waitUntil { signInButton(activity).isEnabled }
        // The button hands clicks of its inner button on to its listener.
        signInButton(activity).getChildAt(0).performClick()
        var started: Intent? = null
        waitUntil { shadowOf(activity).nextStartedActivityForResult?.intent?.also { started = it } != null }
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, started!!.action)
        return started!!
    }

    /** Lets the main thread run, and the network and background work go on, until the condition holds. */
    protected fun waitUntil(timeoutMillis: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "Timed out waiting" }
            Thread.sleep(20)
        }
    }

    /** The vehicle with this code, fetched with the app's own data source. */
    protected fun vehicle(code: Int): Vehicle {
        var vehicle: Vehicle? = null
        GlobalContext.get().get<VehicleApiDataSource>().getVehicleByQuery(code, null, null, null).subscribe { it -> vehicle = it }
        waitUntil { vehicle != null }
        return vehicle!!
    }

    /**
     * The app's requests of this form ("PATCH /me/active-device") with these ordinals (0 for the
     * first) get this answer instead of the server's, behind the app's own interceptors. Only
     * screens opened after the call see it. Returns how many such requests were sent.
     */
    @OptIn(KoinInternalApi::class)
    protected fun fail(request: String, vararg ordinals: Int = intArrayOf(0), status: Int = 500, body: String = "{}"): AtomicInteger {
        val retrofit = GlobalContext.get().get<Retrofit>()
        // The app's module keeps its Retrofit across tests unless dropped before it is overridden.
        GlobalContext.get().instanceRegistry.instances.values.filter { it.beanDefinition.primaryType == Retrofit::class }.forEach { it.dropAll() }
        val sent = AtomicInteger()
        val client = (retrofit.callFactory() as OkHttpClient).newBuilder().addInterceptor { chain ->
            val call = chain.request()
            if ("${call.method} ${call.url.encodedPath}" != request || sent.getAndIncrement() !in ordinals) chain.proceed(call)
            else Response.Builder().request(call).protocol(Protocol.HTTP_1_1).code(status).message("Failed")
                .body(body.toResponseBody("application/json".toMediaType())).build()
        }.build()
        loadKoinModules(module { single { retrofit.newBuilder().client(client).build() } })
        return sent
    }

    protected fun <A : Activity> launch(activity: Class<A>, intent: Intent? = null): A =
        Robolectric.buildActivity(activity, intent).setup().get()

    /** Waits for the app to start an activity of this class, then starts it as Android would. */
    protected fun <A : Activity> follow(activity: Class<A>): A {
        val application = shadowOf(RuntimeEnvironment.getApplication())
        var started: Intent? = null
        waitUntil { application.nextStartedActivity?.also { started = it }?.component?.className == activity.name }
        return launch(activity, started)
    }

    /** The texts of the visible text views under this view, in layout order. */
    protected fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    protected fun texts(activity: Activity) = texts(activity.window.decorView)
}
