/*
 * The mode is written as soon as the radio check changes, with no confirm step.
 */
package app.settings

import android.widget.RadioGroup
import com.valbelix.app.SettingsActivity

/** Saves the player orientation that FullscreenVideoActivity reads as "fullscreen_mode". */
class FullscreenModeListener(private val activity: SettingsActivity) : RadioGroup.OnCheckedChangeListener {
    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        // Any checked id other than the landscape radio's, including -1 when the group is cleared,
        // saves "portrait".
        val mode = if (checkedId == activity.binding.landscapeRadio.id) "landscape" else "portrait"
        activity.preferencesManager.sharedPreferences.edit().putString("fullscreen_mode", mode).apply()
    }
}
