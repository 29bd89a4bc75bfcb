/*
 * Reads the settings JSON held by the activity, or fetches it on the IO dispatcher when it is not
 * marked loaded. It then turns the JSON into an AppSettings stored in moreAppsConfig. Parsing is
 * lenient: missing keys fall back to defaults and bad entries are skipped. Errors are only logged.
 * The more-apps tab is then built on the UI thread.
 */
package app.main

import android.util.Log
import app.model.AppInfo
import app.model.AppSettings
import com.valbelix.app.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class SettingsLoader(private val activity: MainActivity) {

    /**
     * Loads the settings, using the cached copy when already loaded,
     * applies them to the activity and then updates the UI.
     */
    suspend fun load() {
        val settingsJson = if (activity.settings.loaded) {
            activity.settings.value
        } else {
            withContext(Dispatchers.IO) {
                val settings: JSONObject? = activity.settings.value
                activity.settings.value = settings
                settings
            }
        }

        settingsJson?.let { jsonData ->
            try {
                // An empty or missing URL becomes null, and ad_frequency falls back to 3 when it
                // is absent.
                val developerUrl = jsonData.optString("developer_url", "").takeIf { it.isNotEmpty() }
                val websiteUrl = jsonData.optString("website_url", "").takeIf { it.isNotEmpty() }
                val adFrequencyValue = jsonData.optInt("ad_frequency", 3)

                val appsList = mutableListOf<AppInfo>()
                jsonData.optJSONArray("apps")?.let { appsArray ->
                    for (i in 0 until appsArray.length()) {
                        // Entries that are not objects are skipped. Missing fields become empty
                        // strings and an empty icon becomes null, so [{"name":"A"}, 5] yields one
                        // AppInfo with a blank package and url.
                        appsArray.optJSONObject(i)?.let { appObject ->
                            appsList.add(
                                AppInfo(
                                    name = appObject.optString("name", ""),
                                    packageName = appObject.optString("package", ""),
                                    url = appObject.optString("url", ""),
                                    icon = appObject.optString("icon", "").takeIf { it.isNotEmpty() }
                                )
                            )
                        }
                    }
                }

                activity.moreAppsConfig = AppSettings(
                    developerUrl = developerUrl,
                    websiteUrl = websiteUrl,
                    adFrequency = adFrequencyValue,
                    apps = appsList
                )
                Log.d("MainActivity", "Settings applied from backend data: ${activity.moreAppsConfig}")
            } catch (e: Exception) {
                // The assignment to moreAppsConfig comes after all parsing, so an exception raised
                // before it leaves the previous value in place.
                Log.e("MainActivity", "Error applying settings from JSON: ${e.message}", e)
            }
        }

        // This runs even when the settings are null or parsing failed, so the tab is always set up
        // from whatever moreAppsConfig holds at that point.
        activity.runOnUiThread {
            activity.setupMoreAppsTab()
        }
    }
}
