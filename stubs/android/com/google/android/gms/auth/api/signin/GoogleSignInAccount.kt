// Stand-in for Google Sign-In's account (play-services-auth): the e-mail of the chosen account
// and an ID token that names it, which the Firebase Auth stand-in accepts.
package com.google.android.gms.auth.api.signin

class GoogleSignInAccount(val email: String) {
    val idToken: String? = ID_TOKEN_PREFIX + email

    companion object {
        const val ID_TOKEN_PREFIX = "google:"
    }
}
