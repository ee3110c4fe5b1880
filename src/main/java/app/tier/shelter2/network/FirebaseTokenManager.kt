/*
 * Looks up a Firebase ID token for the signed-in user and wraps the result in an RxJava Single
 * that emits the token string or fails.
 */
package app.tier.shelter2.network

import app.tier.shelter2.exception.FirebaseUserNotFoundException
import app.tier.shelter2.exception.TokenInvalidException
import com.google.firebase.auth.FirebaseAuth
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

open class FirebaseTokenManager {
    /**
     * The lookup is subscribed on the io scheduler, and its result is delivered on the Android
     * main thread.
     */
    fun refreshFirebaseToken(): Single<String> = Single.create<String> { emitter ->
        val user = FirebaseAuth.getInstance().currentUser

        if (user != null) {
            // Passing false reuses the cached token unless it has expired. A failed task and a
            // missing token both end in TokenInvalidException.
            user.getIdToken(false)
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        val token = task.result?.token
                        if (token != null) {
                            emitter.onSuccess(token)
                        } else {
                            emitter.onError(TokenInvalidException())
                        }
                    } else {
                        emitter.onError(TokenInvalidException())
                    }
                }
        } else {
            // Without a signed-in user, the Single fails at once and Firebase is never asked for a
            // token.
            emitter.onError(FirebaseUserNotFoundException())
        }
    }.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
}
