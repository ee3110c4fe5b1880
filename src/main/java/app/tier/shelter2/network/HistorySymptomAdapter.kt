/*
 * Converts HistorySymptom values to and from their symptom strings for Moshi.
 */
package app.tier.shelter2.network

import app.tier.shelter2.model.HistorySymptom
import app.tier.shelter2.utils.crashtracker.CrashTracker
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.ToJson

class HistorySymptomAdapter(private val crashTracker: CrashTracker) {
    @FromJson
    fun fromJson(historySymptom: String): HistorySymptom {
        // An unmatched string does not fail parsing. It maps to UNKNOWN, and the mismatch is
        // recorded with the crash tracker.
        return HistorySymptom.values().firstOrNull { it.symptom == historySymptom } ?: HistorySymptom.UNKNOWN.apply {
            crashTracker.recordException(JsonDataException("Unknown historySymptom: $historySymptom"))
        }
    }

    @ToJson
    fun toJson(historySymptom: HistorySymptom): String {
        return historySymptom.symptom
    }
}
