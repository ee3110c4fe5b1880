/*
 * Exposes user settings as properties backed by shared preferences: auto unlock, plus the sort
 * field and direction for fleet insights. Each getter falls back to a default when the key is
 * absent, and each setter writes asynchronously.
 */
package app.tier.shelter2.datasource

import android.content.SharedPreferences

import app.tier.shelter2.model.FLEET_INSIGHTS_SORT_CRITERIA_DEFAULT_VALUE
import app.tier.shelter2.model.FleetInsightsSortCriteria

class UserPreferencesDataSource(private val prefs: SharedPreferences) {

  var autoUnlock: Boolean
    get() = prefs.getBoolean(AUTO_UNLOCK_PREFS_KEY, AUTO_UNLOCK_DEFAULT_VALUE)
    set(value) = prefs.edit().apply {
      putBoolean(AUTO_UNLOCK_PREFS_KEY, value)
    }.apply()

  /**
   * The stored string goes through valueOf, so a value matching no constant name throws
   * IllegalArgumentException; the elvis only covers getString's nullable return type.
   */
  var fleetInsightsSortCriteria: FleetInsightsSortCriteria
    get() = FleetInsightsSortCriteria.valueOf(
      prefs.getString(
        FLEET_INSIGHTS_SORT_CRITERIA_PREFS_KEY,
        FLEET_INSIGHTS_SORT_CRITERIA_DEFAULT_VALUE.toString()
      ) ?: FLEET_INSIGHTS_SORT_CRITERIA_DEFAULT_VALUE.toString()
    )
    set(value) = prefs.edit().apply {
      putString(FLEET_INSIGHTS_SORT_CRITERIA_PREFS_KEY, value.toString())
    }.apply()

  /**
   * Defaults to ascending when nothing was stored.
   */
  var fleetInsightsSortAscending: Boolean
    get() = prefs.getBoolean(
      FLEET_INSIGHTS_SORT_ASCENDING_PREFS_KEY, true
    )
    set(value) = prefs.edit().apply {
      putBoolean(FLEET_INSIGHTS_SORT_ASCENDING_PREFS_KEY, value)
    }.apply()

  companion object {

    private const val AUTO_UNLOCK_PREFS_KEY = "user_preferences_auto_unlock"
    private const val AUTO_UNLOCK_DEFAULT_VALUE = false

    private const val FLEET_INSIGHTS_SORT_CRITERIA_PREFS_KEY = "user_preferences_fleet_insights_sort_criteria"
    private const val FLEET_INSIGHTS_SORT_ASCENDING_PREFS_KEY = "user_preferences_fleet_insights_sort_ascending"
  }
}
