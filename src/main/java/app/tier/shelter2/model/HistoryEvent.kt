/*
 * Lists vehicle history event types, each with a lowercase string form, and maps each type to a
 * string resource for display.
 */
package app.tier.shelter2.model

import androidx.annotation.StringRes
import app.tier.shelter2.R

/**
 * event is the snake_case form of the constant name, e.g. READY_TO_DEPLOY carries
 * "ready_to_deploy".
 */
enum class HistoryEvent(val event: String) {
  ISSUE_ADDED("issue_added"),
  REGISTERED("registered"),
  ISSUE_RESOLVED("issue_resolved"),
  READY_TO_DEPLOY("ready_to_deploy"),
  OUTFLEETING_REQUESTED("outfleeting_requested"),
  MAINTENANCE_FINISHED("maintenance_finished");

  @StringRes
  fun toStringResId(): Int {
    // The when has no else branch, so a new constant will not compile until it is given a resource
    // here.
    return when (this) {
      ISSUE_ADDED -> R.string.vehicle_history_event_issue_added
      REGISTERED -> R.string.vehicle_history_event_registered
      ISSUE_RESOLVED -> R.string.vehicle_history_event_issue_resolved
      READY_TO_DEPLOY -> R.string.vehicle_history_event_ready_to_deploy
      OUTFLEETING_REQUESTED -> R.string.vehicle_history_event_outfleeting_requested
      MAINTENANCE_FINISHED -> R.string.vehicle_history_event_maintenance_finished
    }
  }
}
