// Stand-in for Firebase Auth, a sign-in service that is not rebuilt here. A Google credential
// signs in the account it names; its user's ID token is "id-token:" + e-mail, which the stub
// backend (stubs/server) maps to its users. signOut really signs out.
package com.google.firebase.auth

import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseAuth private constructor() {
    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val token = credential.idToken
        if (token == null || !token.startsWith(GoogleSignInAccount.ID_TOKEN_PREFIX)) {
            return Tasks.forException(IllegalArgumentException("Invalid Google ID token"))
        }
        val user = FirebaseUser(token.removePrefix(GoogleSignInAccount.ID_TOKEN_PREFIX))
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance() = instance
    }
}

class FirebaseUser internal constructor(val email: String) {
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = Tasks.forResult(GetTokenResult("id-token:$email"))
}

class GetTokenResult internal constructor(val token: String?)

class AuthResult internal constructor(val user: FirebaseUser)

class AuthCredential internal constructor(val idToken: String?)

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?) = AuthCredential(idToken)
}
