/*
 * Starts the app-wide services once, when the process creates the Application: crash reporting,
 * Koin dependency injection, a global RxJava error handler, RxDogTag and ThreeTen time-zone data.
 * The crash tracker comes from Koin, so Koin must be started before it is first used.
 */
package app.tier.shelter2

import android.app.Application

import app.tier.shelter2.di.shelterModuleList
import app.tier.shelter2.utils.crashtracker.CrashTracker

import com.jakewharton.threetenabp.AndroidThreeTen
import com.uber.rxdogtag.RxDogTag

import io.reactivex.plugins.RxJavaPlugins
import io.sentry.android.core.SentryAndroid

import org.koin.android.ext.android.getDefaultScope
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

class ShelterApplication : Application() {
    /**
     * This is resolved lazily, on the first undelivered Rx error, after startKoin has run. It is
     * synchronized because such errors can arrive on any thread.
     */
    private val crashTracker by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getDefaultScope().get<CrashTracker>()
    }

    override fun onCreate() {
        super.onCreate()

        SentryAndroid.init(this) { options ->
            // A system property replaces the DSN in runs here; an empty one turns Sentry off.
            options.dsn = System.getProperty("shelter.sentry.dsn") ?:
                "https://SENTRY_PUBLIC_KEY@o0.ingest.sentry.io/SENTRY_PROJECT_ID"
            options.release = "2.12.1 (42)"
        }

        startKoin {
            androidContext(this@ShelterApplication)
            modules(shelterModuleList)
        }

        // This replaces RxJava's default, which hands undeliverable errors to the thread's
        // uncaught-exception handler, with recording them instead.
        RxJavaPlugins.setErrorHandler { t ->
            crashTracker.recordException(t)
        }

        RxDogTag.install()

        AndroidThreeTen.init(this)
    }
}
