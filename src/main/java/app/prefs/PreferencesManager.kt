package app.prefs

import android.content.Context
import android.content.SharedPreferences

/** One preferences file for every screen: fullscreen_mode and the thumbnail_<fileCode> URLs. */
class PreferencesManager(context: Context) {
    val sharedPreferences: SharedPreferences = context.getSharedPreferences("app_prefs_manager", Context.MODE_PRIVATE)
    val prefs: SharedPreferences get() = sharedPreferences

    fun saveThumbnailUrl(fileCode: String, url: String) {
        sharedPreferences.edit().putString("thumbnail_$fileCode", url).apply()
    }
}
