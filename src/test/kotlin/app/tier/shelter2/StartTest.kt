/*
 * Robolectric tests of app start-up: where the splash screen sends new and signed-in users, its
 * location permission request and location updates, and a what's-new dialog that shows once after
 * an update. Each test first sets up the account, permissions or package info. It then starts
 * activities with the inherited helpers and checks the screens' texts, the shadow records and the
 * server's request log, which holds entries such as "GET /me".
 */
package app.tier.shelter2

import android.Manifest
import android.location.LocationManager
import android.os.Looper
import app.tier.shelter2.ui.authentication.AuthenticationActivity
import app.tier.shelter2.ui.main.MainActivity
import app.tier.shelter2.ui.splash.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class StartTest : AppTest() {
    @Test
    fun newUserGoesFromSplashToSignIn() {
        val splash = launch(SplashActivity::class.java)
        // The splash hands over to sign-in and closes itself, so the test checks that it is
        // finishing.
        val signIn = follow(AuthenticationActivity::class.java)
        assertTrue(splash.isFinishing)
        // The message argument is the full text list, so a failure shows what was on screen.
        assertTrue(texts(signIn).toString(), texts(signIn).isNotEmpty())
    }

    @Test
    fun signedInUserGoesFromSplashToMain() {
        signIn("mike.mechanic@example.com")
        val splash = launch(SplashActivity::class.java)
        follow(MainActivity::class.java)
        // Only fine location is asked for. lastRequestedPermission is the shadow's record of the
        // most recent permission request, so a later request would replace it.
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION),
            shadowOf(splash).lastRequestedPermission?.requestedPermissions?.toList())
        // take(2) checks only the first two calls and their order: the profile before the issue
        // categories. Later requests do not affect the assertion.
        assertEquals(listOf("GET /me", "GET /issue/category"), server.requests.take(2))
    }

    @Test
    fun theSplashLocationUpdatesEndWithTheScreen() {
        val app = RuntimeEnvironment.getApplication()
        // The permission is granted and the network provider enabled before the splash starts, so
        // it can register for updates without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        signIn("mike.mechanic@example.com")

        // buildActivity keeps the controller, so the test can destroy the splash itself later.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        follow(MainActivity::class.java)
        // The splash still holds one network request after main has been started, because it
        // listens until it is destroyed.
        assertEquals(1, locations.getLocationRequests(LocationManager.NETWORK_PROVIDER).size)
        splash.destroy()
        assertEquals(0, locations.getLocationRequests(LocationManager.NETWORK_PROVIDER).size)
    }

    @Test
    fun whatsNewShowsOnceAfterAnUpdate() {
        val app = RuntimeEnvironment.getApplication()
        // Setting lastUpdateTime later than firstInstallTime (2000 ms against 1000 ms) makes the
        // package look updated rather than freshly installed.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply {
            firstInstallTime = 1_000
            lastUpdateTime = 2_000
        }
        signIn("mike.mechanic@example.com")

        launch(MainActivity::class.java)
        // The dialog appears asynchronously after launch, so the test polls for it.
        waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val whatsNew = texts(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView)
        // The first text in the dialog is its title.
        assertEquals(whatsNew.toString(), "What's new in version 2.12.1", whatsNew.first())
        assertTrue(whatsNew.toString(), whatsNew.contains("Bug fixes and improvements"))
        ShadowAlertDialog.getLatestAlertDialog().dismiss()

        // reset clears the shadow's record of the last dialog, so the null check below can only
        // pass if no new dialog was created.
        ShadowAlertDialog.reset()
        launch(MainActivity::class.java)
        // Running all queued main-looper tasks gives the second launch the chance to post a dialog
        // before the test checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }
}
