package app.tier.shelter2.ui.splash

import android.content.Intent
import android.os.Bundle
import app.tier.shelter2.R
import app.tier.shelter2.network.GoogleUpdateManager
import app.tier.shelter2.ui.base.ReceiverAppCompatActivity

/**
 * The launcher. Hosts the splash graph, whose SplashFragment checks for updates and the session and
 * then moves on to the sign-in screen or to MainActivity.
 */
class SplashActivity : ReceiverAppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
    }

    /**
     * The in-app update flow is started with this activity, so its result arrives here; it is
     * handed on to the splash screen, which waits for it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == GoogleUpdateManager.UPDATE_REQUEST_CODE) {
            supportFragmentManager.findFragmentById(R.id.nav_host_fragment)?.childFragmentManager?.fragments
                ?.forEach { it.onActivityResult(requestCode, resultCode, data) }
        }
    }
}
