package app.tier.shelter2.ui.authentication

import android.content.Intent
import app.tier.shelter2.exception.LoginDialogDismissedException
import app.tier.shelter2.exception.SignInException
import app.tier.shelter2.ui.base.BaseViewModel
import app.tier.shelter2.usecase.AuthenticationUseCase
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import com.jakewharton.rxrelay2.Relay
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlin.Unit

/*
    LOGIC FLOW:
        1. The privacy checkbox state enables or disables the sign in button.
        2. A sign in click emits the GoogleSignInOptions so the view can start the Google sign in.
        3. The Google sign in result is parsed into a GoogleSignInAccount and used to sign in to Firebase.
           On success the device id is updated and the user is fetched; then the sign in is reported as successful.
        4. If any step fails, the error is reported to the view and the Google client is signed out so the user can try again.
*/
class AuthenticationViewModel(private val firebaseAuth : FirebaseAuth, private val authUseCase: AuthenticationUseCase) : BaseViewModel() {
    interface Input {
        val signInClicked: Relay<Unit>
        val googleSignInData: Relay<Intent>
        val signOutFinished: Relay<Unit>
        val privacyChecked: Relay<Boolean>
    }

    interface Output {
        val signInOptions : Relay<GoogleSignInOptions>
        val signOutOptions: Relay<GoogleSignInOptions>
        val signInSuccess : Relay<SignInResponse>
        val loading : Relay<Boolean>
        val signInEnabled: Relay<Boolean>//makes the sign in button active
    }

    val input = object : Input {
        override val signInClicked: PublishRelay<Unit> = PublishRelay.create()
        override val googleSignInData: PublishRelay<Intent> = PublishRelay.create()
        override val signOutFinished: PublishRelay<Unit> = PublishRelay.create()
        // Starts at false, so sign-in stays disabled until the checkbox is ticked. A late
        // subscriber still gets the latest state.
        override val privacyChecked: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(false)
    }

    val output = object : Output {
        override val signInOptions = PublishRelay.create<GoogleSignInOptions>()
        override val signOutOptions = PublishRelay.create<GoogleSignInOptions>()
        override val signInSuccess: PublishRelay<SignInResponse> = PublishRelay.create()
        override val loading: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(false)
        // Mirrors privacyChecked, and both start at false.
        override val signInEnabled: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(false)
    }

    override fun onViewCreated() {
        super.onViewCreated()

        //1. check privacy settings to ensure sign in button is active
        input.privacyChecked.subscribe { checked ->
            output.signInEnabled.accept(checked)
        }.disposeOnDestroy()

        //2. user clicked sign in; sends out the GoogleSignInOptions
        input.signInClicked
            .doOnNext { output.loading.accept(true) }
            .map { signInOptions() }
            .subscribe(output.signInOptions)
            .disposeOnDestroy()

        //3. parse the Google sign in result, sign in to Firebase, update the device id and fetch the user
        input.googleSignInData
            .flatMap { data -> parseSignInData(data).toObservable() }
            .flatMap { account -> signInToFirebase(account).toObservable() }
            .flatMap { authUseCase.updateDeviceId().toObservable() }
            .flatMap { authUseCase.fetchUser().toObservable()}
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext { user ->
                output.loading.accept(false)
                // The fetched user is not forwarded. The view only learns that the whole chain
                // succeeded.
                output.signInSuccess.accept(SignInResponse(true))
            }.doOnError { error ->
                output.signInSuccess.accept(SignInResponse(isSuccessful = false, error = error))
                // A failed sign-in leaves loading set to true here. The view is asked to sign out
                // of the Google client, and loading is cleared only once it reports back through
                // signOutFinished.
                logout()
            }
            // Subscribes again after a failure, so the next sign-in result is still handled.
            .retry()
            .subscribe()
            .disposeOnDestroy()

        //4. if the sign out is triggered, then we should also sign out of our "primary" firebase account
        input.signOutFinished
            .subscribe {
                FirebaseAuth.getInstance().signOut()
                // This pairs with logout(): it ends the loading state that the error branch leaves
                // on.
                output.loading.accept(false)
            }.disposeOnDestroy()
    }


    /**
     * The same options are used to start sign-in and to request sign-out, so both act on the same
     * Google client setup.
     */
    private fun signInOptions() : GoogleSignInOptions {
        return GoogleSignInOptions
            .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
            .requestEmail()
            .build()
    }

    /*
       When the sign in options are passed back from google, we parse the data here and pass any errors to the UI
    */
    private fun parseSignInData(data: Intent): Single<GoogleSignInAccount> {
        val task : Task<GoogleSignInAccount> = GoogleSignIn.getSignedInAccountFromIntent(data)

        // Order matters: the cancel check runs first, so a dismissed dialog surfaces as
        // LoginDialogDismissedException rather than the generic SignInException.
        return when {
            isGoogleSignInCancelled(task) -> Single.error(LoginDialogDismissedException())
            task.result != null -> Single.just(task.result!!)
            else -> Single.error(SignInException())
        }
    }

    /*
        Sign in to the Firebase client with the Google account:
            if successful.        emits true.
            if unsuccessful.      emits a SignInException; this bubbles up to the UI which allows them to show an appropriate error
    */
    private fun signInToFirebase(account: GoogleSignInAccount) = Single.create<Boolean> { source ->
        val credential = GoogleAuthProvider.getCredential(account.idToken, null)
        // The Single ends only from this listener. Success emits true, and any failure becomes a
        // fresh SignInException, so Firebase's own error is not passed on.
        firebaseAuth.signInWithCredential(credential)
            .addOnCompleteListener { task ->
                if(task.isSuccessful) source.onSuccess(true)
                else source.onError(SignInException())
            }
    }

    /*
        Asks the view to sign out of the Google client
    */
    private fun logout() = output.signOutOptions.accept(signInOptions())

    /**
     * True only when the task's exception message contains "12501". No exception or a null message
     * gives false.
     */
    private fun isGoogleSignInCancelled(task : Task<GoogleSignInAccount>) : Boolean = task.exception?.message?.contains("12501") ?: false

    /**
     * error is null on success and carries the failing step's exception otherwise.
     */
    data class SignInResponse(val isSuccessful : Boolean, val error : Throwable? = null)
}
