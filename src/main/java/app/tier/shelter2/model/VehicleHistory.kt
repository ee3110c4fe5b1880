/*
 * Turns one vehicle history entry into display strings from Android string resources. The title,
 * action and details strings each combine the event, symptom, damage type, date and user name. A
 * context must be supplied for every lookup.
 */
package app.tier.shelter2.model

import android.content.Context

import app.tier.shelter2.R

import java.util.Locale

import org.threeten.bp.OffsetDateTime
import org.threeten.bp.format.DateTimeFormatter

data class VehicleHistory(val event: HistoryEvent, val date: OffsetDateTime,
                   val damageType: String?, val symptom: HistorySymptom?, val userName: String?, val maintenanceId: Int?) {

    /**
     * A null or zero maintenanceId means no maintenance, while for example 5 yields true.
     */
    fun isMaintenanceHistory(): Boolean = maintenanceId?.let { it != 0 } ?: false
    /**
     * Only issue-added and issue-resolved events use damageType as the title; other events, or a
     * null damageType, fall back to the event's resource string.
     */
    fun getTitleString(context: Context): String =
            listOf(HistoryEvent.ISSUE_ADDED, HistoryEvent.ISSUE_RESOLVED).let { issueEvents ->
                if (issueEvents.contains(event)) damageType else null
            } ?: context.getString(event.toStringResId())

    fun getActionString(context: Context): String =
            context.getString(event.toStringResId())
                    .toLowerCase(Locale.getDefault()).let { lowerCaseEvent ->
                        symptom?.let {
                            // The action text is built only when a symptom exists; otherwise the
                            // result is an empty string.
                            context.getString(it.toStringResId()).let { symptomString ->
                                context.getString(R.string.vehicle_details_history_item_action_string, symptomString, lowerCaseEvent)
                            }
                        } ?: ""
                    }

    fun shouldShowActionLabel(): Boolean = damageType != null && symptom != null

    /**
     * The pattern gives an unpadded day, the full month name and a four-digit year, and ofPattern
     * formats the month in the default locale.
     */
    fun getDetailsString(context: Context): String = date.format(DateTimeFormatter.ofPattern("d. MMMM yyyy")).let {
        userName?.let { name -> context.getString(R.string.vehicle_details_history_item_details_string, it, name) } ?: it
    }
}
