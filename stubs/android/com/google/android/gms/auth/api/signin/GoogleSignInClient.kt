// Stand-in for Google Sign-In's client (play-services-auth): the sign-in Intent is answered by
// whoever handles GoogleSignIn.ACTION_SIGN_IN (on a device, the account picker); signOut forgets
// the signed-in account.
package com.google.android.gms.auth.api.signin

import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GoogleSignInClient internal constructor(private val options: GoogleSignInOptions) {
    val signInIntent: Intent
        get() = Intent(GoogleSignIn.ACTION_SIGN_IN).putExtra("emailRequested", options.emailRequested)

    fun signOut(): Task<Void> {
        GoogleSignIn.lastAccount = null
        return Tasks.forResult(null)
    }
}
