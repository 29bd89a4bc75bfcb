package com.valbelix.app

import android.content.Context
import android.os.Looper
import android.view.View
import app.prefs.PreferencesManager
import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 11 (and 14: the screen view reaches the Firebase stand-in). The API is the stand-in's, login demo/demo-key. */
@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    @Test
    fun savesCheckedCredentialsShowsAccountAndLogsOut() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val binding = activity.binding
        val prefs = activity.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        assertTrue(FirebaseAnalytics.getInstance(activity).events.any {
            it.first == "screen_view" && it.second?.getString("screen_name") == "settings_activity"
        })

        binding.apiLoginInput.setText("demo")
        binding.apiKeyInput.setText("wrong-key")
        binding.primaryButton.performClick()
        waitFor { binding.statusView.text == activity.getString(R.string.api_status_invalid) }
        assertFalse(prefs.getBoolean("drararen_api_validated", true))

        binding.apiKeyInput.setText("demo-key")
        binding.primaryButton.performClick()
        waitFor { binding.cardView.visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.api_status_validated), binding.statusView.text)
        assertEquals(activity.getString(R.string.account_email, "demo@example.com"), binding.emailView.text)
        assertTrue(prefs.getBoolean("drararen_api_validated", false))
        assertEquals("demo-key", prefs.getString("drararen_api_key", null))

        binding.secondaryButton.performClick()
        assertFalse(prefs.contains("drararen_api_login") || prefs.contains("drararen_account_email"))
        assertEquals(activity.getString(R.string.api_status_initial), binding.statusView.text)
    }

    @Test
    fun orientationAndLanguageChoicesAreSavedAndApplied() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        activity.binding.landscapeRadio.performClick()
        assertEquals("landscape", PreferencesManager(activity).sharedPreferences.getString("fullscreen_mode", null))

        activity.binding.indonesianRadio.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val reopened = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val english = RuntimeEnvironment.getApplication().getString(R.string.api_status_initial)
        assertNotEquals(english, reopened.binding.statusView.text.toString())
        assertTrue(reopened.binding.indonesianRadio.isChecked)
    }
}
