/*
 * Returns the current date and time with the system default offset on each call.
 */
package app.tier.shelter2.datasource

import org.threeten.bp.OffsetDateTime

class TimeDataSource {

  fun currentDateTime(): OffsetDateTime {
    return OffsetDateTime.now()
  }
}
