/*
 * Stores up to five recently used vehicle ids, newest first, as one separator-joined string in
 * shared preferences.
 */
package app.tier.shelter2.datasource

import android.content.SharedPreferences

class VehicleHistoryDataSource(private val prefs: SharedPreferences) {

  private var historyData: List<String>
    get() {
      return prefs.getString(PREFS_KEY, null)
        ?.split(ID_SEPARATOR) ?: emptyList()
    }
    set(value) {
      prefs.edit()
        .putString(
          PREFS_KEY,
          value.joinToString(separator = ID_SEPARATOR)
        )
        .apply()
    }

  fun save(vehicleId: String) {
    // Example: [a,b,c,d,e] plus f gives [f,a,b,c,d]; saving c instead moves it to the front,
    // giving [c,a,b,d,e].
    historyData = (listOf(vehicleId) + historyData)
      .distinct()
      .take(HISTORY_LIMIT)
  }

  fun load(): List<String> {
    return historyData
  }

  companion object {
    private const val PREFS_KEY = "vehicle_history"
    private const val ID_SEPARATOR = "|"
    private const val HISTORY_LIMIT = 5
  }
}
