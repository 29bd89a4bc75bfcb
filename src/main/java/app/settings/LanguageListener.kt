package app.settings

import android.content.Context
import android.widget.RadioGroup
import com.valbelix.app.SettingsActivity

/**
 * Saves the chosen language ("in" or "en") and recreates the screen, whose new base context
 * ContextWrapperCompat wraps in that language. Choosing the language already in use does nothing.
 */
class LanguageListener(private val activity: SettingsActivity, private val selectedLanguage: String) :
    RadioGroup.OnCheckedChangeListener {
    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        val language = if (checkedId == activity.binding.indonesianRadio.id) "in" else "en"
        if (activity.initialized || language == selectedLanguage) return
        activity.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putString("Locale.Helper.Selected.Language", language)
            .apply()
        activity.recreate()
    }
}
