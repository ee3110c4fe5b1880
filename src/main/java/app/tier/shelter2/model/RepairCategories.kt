/*
 * Turns symptom names into localised display text and finds the repair category and subcategory
 * that match an issue. getLocalisedName asks getLocalisedStringResId for a string resource and
 * treats -1 as "no translation", in which case it falls back to the raw symptom name. findByIssue
 * scans the category list in order and throws when nothing matches.
 */
package app.tier.shelter2.model

import android.content.Context
import androidx.annotation.StringRes
import app.tier.shelter2.R

fun Symptom.getLocalisedName(context: Context): String {
    val resId = getLocalisedStringResId()
    // For example, a symptom named "squeaky" is not in the table, so -1 comes back and its raw
    // name is shown untranslated.
    if (resId == -1) return name
    return context.getString(resId)
}

/**
 * Names must match exactly and are case-sensitive, so "Stuck" maps to -1; a new symptom needs both
 * a branch here and a string resource.
 */
@StringRes
fun Symptom.getLocalisedStringResId(): Int = when (name) {
    "none" -> R.string.issue_type_none
    "replace" -> R.string.issue_type_replace
    "repair" -> R.string.issue_type_repair
    "not_working" -> R.string.issue_type_not_working
    "damaged" -> R.string.issue_type_damaged
    "loose" -> R.string.issue_type_loose
    "rumbling" -> R.string.issue_type_rumbling
    "not_locking" -> R.string.issue_type_not_locking
    "frank" -> R.string.issue_type_frank
    "deformed_frame" -> R.string.issue_type_deformed_frame
    "not_unlocking" -> R.string.issue_type_not_unlocking
    "stuck" -> R.string.issue_type_stuck
    "too_low" -> R.string.issue_type_too_low
    "empty_battery" -> R.string.issue_type_empty_battery
    "not_updating" -> R.string.issue_type_not_updating
    "corrosion" -> R.string.issue_type_corrosion
    "brass_dust" -> R.string.issue_type_brass_dust
    "too_high" -> R.string.issue_type_too_high
    "destroyed" -> R.string.issue_type_destroyed
    "cosmetic" -> R.string.issue_type_cosmetic
    "not_going_on" -> R.string.issue_type_not_going_on
    "missing" -> R.string.issue_type_missing
    "destroyed_germany_only" -> R.string.issue_type_destroyed_germany_only
    "not_going_off" -> R.string.issue_type_not_going_off
    "error_code" -> R.string.issue_type_error_code
    "not_charging" -> R.string.issue_type_not_charging
    "wrong" -> R.string.issue_type_wrong
    "tight" -> R.string.issue_type_tight
    "unexpected" -> R.string.issue_type_unexpected
    "motor_rumbling" -> R.string.issue_type_motor_rumbling
    "faulty_on_delivery" -> R.string.issue_type_faulty_on_delivery

    else -> -1
}

/**
 * Find repair category and subcategory for [issue].
 *
 * Fails if there is no such combination of [RepairCategory] and [RepairSubcategory] for given [Issue].
 */
fun List<RepairCategory>.findByIssue(issue: Issue): Pair<RepairCategory, RepairSubcategory> {
    // Throws NoSuchElementException if no category has a matching subcategory, including when the
    // list is empty; if several categories match, the first one in list order wins.
    val cat = this.first { cat -> cat.subcategories.any { sub -> sub.matchingForIssue(issue) } }
    // Takes the first matching subcategory in that category's own order.
    val sub = cat.subcategories.first { sub -> sub.matchingForIssue(issue) }
    return cat to sub
}
