/*
 * Context extensions for resources, screen units, keyboard, system services and local broadcasts,
 * plus a sign-out flow. logoutWithError signs out of Google first and Firebase second, then hands
 * the key and value to a caller callback. restartApplicationWithExtra is one such callback: it
 * reopens authentication with the same extra.
 */
package app.tier.shelter2.utils

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import app.tier.shelter2.ui.authentication.AuthenticationActivity

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.firebase.auth.FirebaseAuth

fun Context.color(@ColorRes resId: Int) = ContextCompat.getColor(this, resId)

fun Context.drawable(@DrawableRes resId: Int): Drawable? = ContextCompat.getDrawable(this, resId)

/**
 * Resolves the theme attribute to a resource id first, so the returned ripple or highlight follows
 * the current theme.
 */
fun Context.selectableItemBackgroundDrawable(): Drawable? {
    val res = TypedValue()
    this.theme.resolveAttribute(android.R.attr.selectableItemBackground, res, true)
    return drawable(res.resourceId)
}

/**
 * Scales by the display density. For example, at density 2.0, 8dp gives 16px.
 */
fun Context.dpToPx(dp: Float): Float {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, this.resources.displayMetrics)
}

fun Context.restartApplicationWithExtra(key: String, value: Int) {
    val intentToRestartApplication = Intent(this, AuthenticationActivity::class.java)
    // CLEAR_TASK with NEW_TASK drops the existing activity stack, so AuthenticationActivity
    // becomes the only screen and Back cannot return to the old one.
    intentToRestartApplication.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
    intentToRestartApplication.putExtra(key, value)
    startActivity(intentToRestartApplication)
}

fun Context.logoutWithError(key: String, value: Int, action: (String, Int) -> Unit) {
    val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
        .requestEmail()
        .build()
    val googleSignInClient = GoogleSignIn.getClient(this, gso)
    // The complete listener runs whether or not the Google sign-out succeeds, so Firebase is still
    // signed out and the action still fires after a failure.
    googleSignInClient.signOut().addOnCompleteListener {
        FirebaseAuth.getInstance().signOut()
        action(key, value)
    }
}

/**
 * Returns the result of sendBroadcast, which is true only when at least one local receiver is
 * registered for eventKey.
 */
fun Context.broadcastMessage(eventKey: String, messageKey: String, messageId: Int): Boolean {
    return LocalBroadcastManager
            .getInstance(this)
            .sendBroadcast(Intent(eventKey).putExtra(messageKey, messageId))
}

/**
 * Both keyboard helpers return null when no InputMethodManager is available; otherwise they return
 * the manager's result.
 */
fun Context.showKeyboard(view: View): Boolean? = getInputMethodManager()?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
fun Context.hideKeyboard(view: View): Boolean? = getInputMethodManager()?.hideSoftInputFromWindow(view.windowToken, 0)

fun Context.getInputMethodManager() = ContextCompat.getSystemService(this, InputMethodManager::class.java)

/**
 * Reports false when the connectivity service or the active network is missing.
 */
fun Context.isNetworkConnectionAvailable(): Boolean =
        ContextCompat
                .getSystemService(this, ConnectivityManager::class.java)
                ?.activeNetworkInfo
                ?.isConnected
                ?: false

fun Context.clipboardManager() = ContextCompat.getSystemService(this, ClipboardManager::class.java)
