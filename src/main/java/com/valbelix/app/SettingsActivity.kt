/*
 * Builds the settings screen edge to edge and fills it from resources, the package manager and two
 * preference sources: the download path, a feature summary, the version, fullscreen and language
 * radio choices, and stored API credentials. Clicks and radio changes go to separate listener
 * objects, each given this activity, so binding, preferencesManager, initialized and
 * updateAccountStatus are public for them to use. The initialized flag stays true for the whole of
 * onCreate and is cleared only as its last step.
 */
package com.valbelix.app

import app.ads.BannerAdManager
import app.analytics.AnalyticsHelper
import com.valbelix.app.databinding.SettingsBinding
import app.settings.ViewInsetsListener
import app.api.AccountInfo
import app.prefs.PreferencesManager
import app.settings.FullscreenModeListener
import app.settings.LanguageListener
import app.settings.LineFormatter
import app.settings.SettingsClickListener

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat

import java.io.File
import java.util.Locale

class SettingsActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before any other use, so it must not be read before onCreate runs.
     */
    lateinit var binding: SettingsBinding
    lateinit var preferencesManager: PreferencesManager
    /**
     * Obtained once, when the activity object is constructed, before any view exists.
     */
    val adManager = BannerAdManager.getInstance()
    /**
     * Starts true and is set to false only after every view and listener in onCreate is set up.
     */
    var initialized = true

    override fun attachBaseContext(newBase: Context) {
        // Wrapping happens before super, so every resource and string lookup in this activity goes
        // through the wrapped context.
        super.attachBaseContext(ContextWrapperCompat.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Enable edge-to-edge
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // Inflation must come before setContentView and before any binding field is touched below.
        binding = SettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Initialize preferences
        preferencesManager = PreferencesManager(this)

        // Apply theme-aware colors
        window.statusBarColor = ContextCompat.getColor(this, R.color.md_theme_primary)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.md_theme_surface)
        
        // Use light status bar and navigation bar icons
        val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
        windowInsetsController.isAppearanceLightStatusBars = false
        windowInsetsController.isAppearanceLightNavigationBars = false
        
        // Handle system window insets
        ViewCompat.setOnApplyWindowInsetsListener(binding.root, ViewInsetsListener())

        // Set up toolbar
        setSupportActionBar(binding.toolbar)
        // The resulting home press is handled in onOptionsItemSelected, which closes the screen.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Initialize analytics
        AnalyticsHelper.initialize(this)
        AnalyticsHelper.logScreenView("settings_activity")

        // A failure is only logged, so the rest of the screen still gets set up without a banner.
        try {
            // Load banner ad
            adManager.loadBanner(binding.bannerView, this)
        } catch (e: Exception) {
            Log.e("SettingsActivity", "Error setting up banner ad: ${e.message}", e)
        }

        // The path is only shown, not created. On any exception the field gets a fixed literal
        // path instead of staying blank.
        try {
            // Display default download path
            val defaultPath = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "DrararenDownloaderPro"
            ).absolutePath
            binding.downloadPathView.text = defaultPath
        } catch (e: Exception) {
            Log.e("SettingsActivity", "Error getting download path: ${e.message}", e)
            binding.downloadPathView.text = "/storage/emulated/0/Download/StreamtapeDownloaderPro"
        }

        val featureList =
            listOf(
                getString(R.string.feature_list_1),
                getString(R.string.feature_list_2),
                getString(R.string.feature_list_3),
                getString(R.string.feature_list_4),
                getString(R.string.feature_list_5),
            )
        // Each of the five strings passes through LineFormatter before joining, so five entries
        // give four line breaks.
        val formattedList = featureList.joinToString(separator = "\n", transform = LineFormatter())
        binding.summaryView.text = formattedList

        // Get app version info
        try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            val appName = getString(R.string.app_name)
            val versionName = packageInfo.versionName
            binding.appNameView.text = appName
            // The version name is inserted as the argument of the app_version format string.
            binding.versionView.text = getString(R.string.app_version, versionName)
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e("SettingsActivity", "Error getting app info: ${e.message}", e)
            binding.appNameView.text = getString(R.string.app_name)
            // When the package lookup fails, the version shown is the literal "1.0".
            binding.versionView.text = getString(R.string.app_version, "1.0")
        }

        // Set up fullscreen mode radio group based on current preference
        val fullscreenMode =
            preferencesManager.sharedPreferences.getString(
                "fullscreen_mode",
                "portrait",
            )
                ?: "portrait"

        // A stored value other than these two leaves both buttons unchecked.
        when (fullscreenMode) {
            "portrait" -> binding.portraitRadio.isChecked = true
            "landscape" -> binding.landscapeRadio.isChecked = true
        }

        // Set listener for fullscreen mode changes
        binding.fullscreenGroup.setOnCheckedChangeListener(FullscreenModeListener(this))

        // Initialize Drararen API credentials
        val sharedPrefs = getSharedPreferences("app_settings", MODE_PRIVATE)
        // Missing keys become empty strings, which updateAccountStatus treats as not configured.
        val apiLogin = sharedPrefs.getString("drararen_api_login", "") ?: ""
        val apiKey = sharedPrefs.getString("drararen_api_key", "") ?: ""
        val isValidated = sharedPrefs.getBoolean("drararen_api_validated", false)
        
        // Set existing values
        binding.apiLoginInput.setText(apiLogin)
        binding.apiKeyInput.setText(apiKey)
        
        // Load saved account info
        val savedEmail = sharedPrefs.getString("drararen_account_email", null)
        val savedSignupAt = sharedPrefs.getString("drararen_account_signup_at", null)
        // Account info is rebuilt only when both email and signup date were saved. Its first field
        // is left empty.
        val savedAccountInfo = if (savedEmail != null && savedSignupAt != null) {
            AccountInfo("", savedEmail, savedSignupAt)
        } else {
            null
        }
        
        // Update account status display
        updateAccountStatus(apiLogin, apiKey, isValidated, savedAccountInfo)
        
        // Set up save button
        binding.primaryButton.setOnClickListener(SettingsClickListener(this, 0))
        
        // Set up logout button
        binding.secondaryButton.setOnClickListener(SettingsClickListener(this, 1))

        val currentLanguage = Locale.getDefault().language
        // The device language is the default. "en" is used only if the lookup returns null.
        val selectedLanguage = getSharedPreferences("app_settings", MODE_PRIVATE)
            .getString("Locale.Helper.Selected.Language", currentLanguage) ?: "en"

        // Only the code "in" selects Indonesian. Any other code, for example "fr", selects
        // English.
        if (selectedLanguage == "in")
            binding.indonesianRadio.isChecked = true
        else
            binding.englishRadio.isChecked = true

        // The listener gets the language as read at this moment, not any later selection.
        binding.languageGroup.setOnCheckedChangeListener(LanguageListener(this, selectedLanguage))
        initialized = false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Finishing the activity and returning true consumes the toolbar's up arrow.
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The branches are checked in order, so the empty check wins. With login "a", key "" and
     * isValidated true, the initial status shows and the card is hidden. The account card is
     * visible only when the status is validated and accountInfo exists.
     */
    fun updateAccountStatus(login: String, key: String, isValidated: Boolean, accountInfo: AccountInfo?) {
        when {
            login.isEmpty() || key.isEmpty() -> {
                binding.statusView.text = getString(R.string.api_status_initial)
                binding.cardView.visibility = View.GONE
            }
            isValidated && accountInfo != null -> {
                binding.statusView.text = getString(R.string.api_status_validated)
                binding.cardView.visibility = View.VISIBLE
                binding.emailView.text = getString(R.string.account_email, accountInfo.email)
                binding.signupView.text = getString(R.string.account_signup, accountInfo.signupAt)
            }
            isValidated -> {
                binding.statusView.text = getString(R.string.api_status_validated)
                binding.cardView.visibility = View.GONE
            }
            else -> {
                binding.statusView.text = getString(R.string.api_status_invalid)
                binding.cardView.visibility = View.GONE
            }
        }
    }
}
