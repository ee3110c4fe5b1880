/*
 * Koin module that registers app-wide singletons, each built once on first injection: a private
 * preferences file, the Firebase auth instance, a token manager, the event bus and a crash
 * tracker.
 */
package app.tier.shelter2.di

import android.content.Context
import android.content.SharedPreferences
import app.tier.shelter2.network.FirebaseTokenManager
import app.tier.shelter2.ui.base.EventBus
import app.tier.shelter2.utils.crashtracker.CrashTracker
import app.tier.shelter2.utils.crashtracker.SentryCrashTracker
import com.google.firebase.auth.FirebaseAuth
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val appModule = module {

    single<SharedPreferences> {
        // MODE_PRIVATE keeps this preferences file readable only by this app.
        androidContext().getSharedPreferences("tier.app.shelter", Context.MODE_PRIVATE)
    }

    single<FirebaseAuth> {
        FirebaseAuth.getInstance()
    }

    single<FirebaseTokenManager> {
        FirebaseTokenManager()
    }

    single<EventBus> {
        // EventBus is an object, so injected and direct references share one instance.
        EventBus
    }

    single<CrashTracker> {
        // Callers asking for CrashTracker get the SentryCrashTracker object.
        SentryCrashTracker
    }
}
