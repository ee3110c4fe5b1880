/*
 * Whole days from this time to now, truncated; for example, 47 hours ago gives 1.
 */
package app.tier.shelter2.utils

import java.util.concurrent.TimeUnit

import org.threeten.bp.OffsetDateTime

val OffsetDateTime.elapsedDaysUntilNow: Int
    get() = TimeUnit.SECONDS.toDays(OffsetDateTime.now().toEpochSecond() - this.toEpochSecond()).toInt()
