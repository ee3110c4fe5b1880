package app.tier.shelter2.network

import app.tier.shelter2.model.HistoryEvent
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.ToJson

/**
 * Adapts HistoryEvents to and from strings using [Moshi]. This is required because
 * [HistoryEvent] is declared as enum, but the serialised version must be a string.
 */
class HistoryEventAdapter {
    @FromJson
    fun fromJson(historyEvent: String): HistoryEvent {
        // An unrecognised string fails the whole parse here, whereas HistorySymptomAdapter falls
        // back to UNKNOWN.
        return HistoryEvent.values().firstOrNull { it.event == historyEvent }
            ?: throw JsonDataException("Unknown event historyEvent: $historyEvent")
    }

    @ToJson
    fun toJson(historyEvent: HistoryEvent): String {
        return historyEvent.event
    }
}
