/*
 * Shows an error snackbar on any derived activity when a local broadcast with the connectivity
 * action arrives. The receiver is registered in onCreate and unregistered in onDestroy, so
 * broadcasts reach the activity while it is created, including while it is paused. The sender puts
 * a string resource id under the extra key, and the snackbar shows that string.
 */
package app.tier.shelter2.ui.base

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.tier.shelter2.R
import app.tier.shelter2.utils.showErrorSnackbar
import com.google.android.material.snackbar.Snackbar

abstract class ReceiverAppCompatActivity : AppCompatActivity() {

        /**
         * A broadcast without the extra yields the -1 sentinel, which shows nothing; a broadcast
         * carrying EXTRA_NO_CONNECTION_VALUE shows the no-network message for a short time.
         */
        private val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                        intent?.let {
                                val resourceId =
                                        it.getIntExtra(EXTRA_NO_CONNECTION_KEY, EXTRA_NO_CONNECTION_VALUE_DISABLED)
                                if (resourceId != EXTRA_NO_CONNECTION_VALUE_DISABLED) {
                                        findViewById<View>(android.R.id.content)
                                                .showErrorSnackbar(resourceId, Snackbar.LENGTH_SHORT)
                                }
                        }
                }
        }

        override fun onCreate(savedInstanceState: Bundle?) {
                super.onCreate(savedInstanceState)

                LocalBroadcastManager.getInstance(this).registerReceiver(receiver, IntentFilter(INTENT_FILTER_ACTION))
        }

        override fun onDestroy() {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
                super.onDestroy()
        }

        companion object {
                const val INTENT_FILTER_ACTION = "event_connectivity"
                const val EXTRA_NO_CONNECTION_KEY = "NET_ERR"
                @JvmField
                val EXTRA_NO_CONNECTION_VALUE = R.string.error_no_network
                private const val EXTRA_NO_CONNECTION_VALUE_DISABLED = -1
        }
}
