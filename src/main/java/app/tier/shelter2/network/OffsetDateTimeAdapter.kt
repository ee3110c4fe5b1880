/*
 * Converts OffsetDateTime to and from ISO offset date-time strings for Moshi, using one shared
 * formatter for both directions.
 */
package app.tier.shelter2.network

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

import org.threeten.bp.OffsetDateTime
import org.threeten.bp.format.DateTimeFormatter

class OffsetDateTimeAdapter {

    private val formatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME

    @FromJson
    fun fromJson(dateTime: String): OffsetDateTime {
        // A string that is malformed or has no offset makes parse throw DateTimeParseException.
        return OffsetDateTime.parse(dateTime, formatter)
    }

    @ToJson
    fun toJson(dateTime: OffsetDateTime): String {
        return formatter.format(dateTime)
    }

}
