// Stand-in for Google Sign-In (play-services-auth), a sign-in service that is not rebuilt here.
// There is no account picker: the Intent that comes back from the sign-in screen names the chosen
// account in the extra EXTRA_ACCOUNT_EMAIL. Without it the sign-in counts as cancelled (12501).
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object GoogleSignIn {
    const val ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN"
    const val EXTRA_ACCOUNT_EMAIL = "accountEmail"
    const val EXTRA_ERROR = "error"

    /** The account of the last sign-in, until a client signs out. */
    @Volatile
    internal var lastAccount: GoogleSignInAccount? = null

    @JvmStatic
    fun getClient(context: Context, options: GoogleSignInOptions) = GoogleSignInClient(options)

    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val email = data?.getStringExtra(EXTRA_ACCOUNT_EMAIL)
        val error = data?.getStringExtra(EXTRA_ERROR)
        return when {
            error != null -> Tasks.forException(Exception(error))
            email == null -> Tasks.forException(Exception("12501: sign-in cancelled"))
            else -> Tasks.forResult(GoogleSignInAccount(email).also { lastAccount = it })
        }
    }
}
