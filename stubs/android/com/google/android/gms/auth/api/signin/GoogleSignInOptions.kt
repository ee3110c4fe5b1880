// Stand-in for Google Sign-In's options (play-services-auth); they only carry what was asked for.
package com.google.android.gms.auth.api.signin

class GoogleSignInOptions private constructor(val idTokenClientId: String?, val emailRequested: Boolean) {

    class Builder(options: GoogleSignInOptions) {
        private var idTokenClientId = options.idTokenClientId
        private var emailRequested = options.emailRequested

        /**
         * A different second client ID replaces the first; Google's builder throws.
         */
        fun requestIdToken(clientId: String) = apply { idTokenClientId = clientId }

        fun requestEmail() = apply { emailRequested = true }

        fun build() = GoogleSignInOptions(idTokenClientId, emailRequested)
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(null, false)
    }
}
