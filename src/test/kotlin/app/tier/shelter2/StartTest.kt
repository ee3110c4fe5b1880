package app.tier.shelter2

import app.tier.shelter2.ui.authentication.AuthenticationActivity
import app.tier.shelter2.ui.main.MainActivity
import app.tier.shelter2.ui.splash.SplashActivity
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun newUserGoesFromSplashToSignIn() {
        val splash = launch(SplashActivity::class.java)
        val signIn = follow(AuthenticationActivity::class.java)
        assertTrue(splash.isFinishing)
        assertTrue(texts(signIn).toString(), texts(signIn).isNotEmpty())
    }

    @Test
    fun signedInUserGoesFromSplashToMain() {
        signIn("mike.mechanic@example.com")
        launch(SplashActivity::class.java)
        follow(MainActivity::class.java)
        assertTrue(server.requests.any { it.startsWith("GET /me") })
    }
}
