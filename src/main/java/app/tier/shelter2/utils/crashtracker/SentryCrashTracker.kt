/*
 * Implements the tracker by always logging through Timber and sending to Sentry only what
 * shouldBeRecorded accepts.
 */
package app.tier.shelter2.utils.crashtracker

import app.tier.shelter2.utils.shouldBeRecorded
import io.sentry.Sentry
import timber.log.Timber

object SentryCrashTracker : CrashTracker {
    override fun recordException(throwable: Throwable, ignoreHttpNotFoundException: Boolean) {
        // Logging runs before the filter, so even throwables kept from Sentry still reach the log.
        Timber.e(throwable)
        if (throwable.shouldBeRecorded(ignoreHttpNotFoundException)) {
            Sentry.captureException(throwable)
        }
    }
}
