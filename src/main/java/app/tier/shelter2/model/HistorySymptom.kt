/*
 * Lists issue symptom types, each with a lowercase string form, and maps each type to a string
 * resource for display. Every constant's string is its name in lower case, e.g. NOT_GOING_OFF
 * carries "not_going_off". Most resources follow the issue_type_ naming pattern, which keeps the
 * two lists easy to match by eye.
 */
package app.tier.shelter2.model

import androidx.annotation.StringRes
import app.tier.shelter2.R

enum class HistorySymptom(val symptom: String) {
  MISSING("missing"),
  DESTROYED("destroyed"),
  /**
   * Has its own constant and its own resource, separate from DESTROYED, so the two resolve to
   * different display strings.
   */
  DESTROYED_GERMANY_ONLY("destroyed_germany_only"),
  EMPTY_BATTERY("empty_battery"),
  LOOSE("loose"),
  COSMETIC("cosmetic"),
  DAMAGED("damaged"),
  NOT_CHARGING("not_charging"),
  ERROR_CODE("error_code"),
  NONE("none"),
  TOO_HIGH("too_high"),
  TOO_LOW("too_low"),
  UNEXPECTED("unexpected"),
  NOT_WORKING("not_working"),
  NOT_UNLOCKING("not_unlocking"),
  NOT_LOCKING("not_locking"),
  NOT_UPDATING("not_updating"),
  WRONG("wrong"),
  NOT_GOING_OFF("not_going_off"),
  NOT_GOING_ON("not_going_on"),
  RUMBLING("rumbling"),
  FAULTY_ON_DELIVERY("faulty_on_delivery"),
  STUCK("stuck"),
  TIGHT("tight"),
  REPAIR("repair"),
  REPLACE("replace"),
  NEEDS_INSPECTION("needs_inspection"),
  CORROSION("corrosion"),
  FRANK("frank"),
  BRASS_DUST("brass_dust"),
  DEFORMED_FRAME("deformed_frame"),
  /**
   * UNKNOWN is declared last, but its position has no effect on the mapping below, since the when
   * matches by constant.
   */
  UNKNOWN("unknown");

  @StringRes
  fun toStringResId(): Int {
    // The when is exhaustive with no else branch, so adding a constant above fails compilation
    // until it is given a resource here.
    return when (this) {
      MISSING -> R.string.issue_type_missing
      DESTROYED -> R.string.issue_type_destroyed
      DESTROYED_GERMANY_ONLY -> R.string.issue_type_destroyed_germany_only
      EMPTY_BATTERY -> R.string.issue_type_empty_battery
      LOOSE -> R.string.issue_type_loose
      COSMETIC -> R.string.issue_type_cosmetic
      DAMAGED -> R.string.issue_type_damaged
      NOT_CHARGING -> R.string.issue_type_not_charging
      ERROR_CODE -> R.string.issue_type_error_code
      NONE -> R.string.issue_type_none
      TOO_HIGH -> R.string.issue_type_too_high
      TOO_LOW -> R.string.issue_type_too_low
      UNEXPECTED -> R.string.issue_type_unexpected
      NOT_WORKING -> R.string.issue_type_not_working
      NOT_UNLOCKING -> R.string.issue_type_not_unlocking
      NOT_LOCKING -> R.string.issue_type_not_locking
      NOT_UPDATING -> R.string.issue_type_not_updating
      WRONG -> R.string.issue_type_wrong
      NOT_GOING_OFF -> R.string.issue_type_not_going_off
      NOT_GOING_ON -> R.string.issue_type_not_going_on
      RUMBLING -> R.string.issue_type_rumbling
      FAULTY_ON_DELIVERY -> R.string.issue_type_faulty_on_delivery
      STUCK -> R.string.issue_type_stuck
      TIGHT -> R.string.issue_type_tight
      REPAIR -> R.string.issue_type_repair
      REPLACE -> R.string.issue_type_replace
      NEEDS_INSPECTION -> R.string.issue_type_needs_inspection
      CORROSION -> R.string.issue_type_corrosion
      FRANK -> R.string.issue_type_frank
      BRASS_DUST -> R.string.issue_type_brass_dust
      // UNKNOWN uses the shared global_unknown resource rather than an issue_type_ resource, so
      // editing that shared string changes its text here too.
      UNKNOWN -> R.string.global_unknown
      DEFORMED_FRAME -> R.string.issue_type_deformed_frame
    }
  }
}
