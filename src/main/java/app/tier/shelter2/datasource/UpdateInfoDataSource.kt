/*
 * Persists one version name string in shared preferences under a fixed key, read back through a
 * nullable property.
 */
package app.tier.shelter2.datasource

import android.content.SharedPreferences

internal class UpdateInfoDataSource(private val prefs: SharedPreferences) {

  var lastUpdate: String?
  get() {
    return prefs.getString(PREFS_KEY, null)
  }
  set(versionName) {
    // The outer apply is Kotlin's scope function; the final apply writes asynchronously, and a
    // null value removes the key.
    prefs.edit().apply {
      putString(PREFS_KEY, versionName)
    }.apply()
  }

  companion object {
    private const val PREFS_KEY = "version_name"
  }

}
