/*
 * Runs the app's single screen: it takes a video page URL from the text field, a VIEW link or
 * shared text, resolves it through a LinkResolver in lifecycle-scoped coroutines and shows the
 * outcome in a result card. The state for one lookup lives in currentVideoUrl, baseUrl and
 * resultUrl, and all three are cleared together whenever the card is dismissed. Downloads and page
 * extraction run through requestLink and requestPage, each with its own counter capped by
 * maxRetries. The options menu adds share, privacy, terms and about dialogs, plus one entry for
 * each app in the loaded settings. onCreate has to build the binding and the extractor before
 * handleIntent or any click handler runs, because everything else reads them.
 */
package com.valbelix.app

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBindings
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.analytics.ktx.ParametersBuilder
import app.model.AppSettings
import app.main.DialogButtonListener
import app.main.MainClickListener
import app.main.LinkResolver
import app.main.NavigationClickListener
import app.main.PermissionInsetsListener
import app.main.ResolveRedirectCoroutine
import app.main.SettingsLoader
import app.main.UiRunnable
import app.main.VideoUrlDownloadCoroutine
import app.main.VideoUrlExtractCoroutine
import app.runnables.UiDispatchRunnable
import com.valbelix.app.databinding.MainActivityBinding
import app.main.UrlTextWatcher
import app.util.EdgeToEdgeUtils
import app.ads.BannerAdManager
import app.analytics.AnalyticsHelper
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

/** Java's String.concat, which the missing-view messages below use. */
private fun String.concat(other: String) = this + other

/**
 * The activity holds all mutable lookup state itself, and the listener and runnable classes get it
 * passed as `this`, so they read and write these public fields directly.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Set by processUrl on success to the video id from extractVideoId, or to the whole input URL
     * when no id comes back; cleared whenever the result card is hidden by back or resetState.
     */
    var currentVideoUrl: String? = null
    /**
     * Assigned once in onCreate before handleIntent, so processUrl can use it on the first intent;
     * reading it before onCreate throws UninitializedPropertyAccessException.
     */
    lateinit var drararenExtractor: LinkResolver
    /**
     * Passed as the second argument to fetchVideoInfo. onBackPressed and resetState restore this
     * same literal, so a change to the default must be made in all three places.
     */
    var baseUrl = "https://drararen.com"
    /**
     * Holds the thumbnailUrl from the last successful fetchVideoInfo and goes back to null with
     * the other lookup fields.
     */
    var resultUrl: String? = null
    /**
     * Counts requestPage attempts; no method in this class sets it back to zero, so its limit
     * applies across all calls for the life of the activity.
     */
    var pageRetryCount = 0
    /**
     * Counts requestLink attempts; startDownload zeroes it, so each new download gets a full set
     * of attempts.
     */
    var linkRetryCount = 0
    /**
     * Shared cap for both counters: starting from zero, five calls launch work and the sixth posts
     * the give-up runnable instead.
     */
    val maxRetries = 5
    val retryDelayMillis = 2000L
    /**
     * Bound to the main looper; onDestroy removes every callback and message posted to it (the
     * null token matches all), so nothing posted here runs on a destroyed activity.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    var savedUrl: String? = null
    /**
     * Starts as a default AppSettings; the menu, the share text and the about dialog read its
     * apps, websiteUrl and findAppUrl, so replacing it has to be followed by setupMoreAppsTab for
     * the menu to reflect it.
     */
    var moreAppsConfig = AppSettings()
    /**
     * One client reused for every call, with a 10-second connect and 30-second read timeout;
     * resolveRedirect uses it with a blocking execute(), so it must be called off the main thread.
     */
    val httpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Fetched once, when the activity object is constructed, through the manager's getInstance.
     */
    val settings = BannerAdManager.getInstance()
    /**
     * Set in onCreate before setContentView; onBackPressed, onResume and every processing method
     * dereference it.
     */
    lateinit var binding: MainActivityBinding

    /**
     * Registered as a field initializer because the activity-result API requires registration
     * before the activity reaches STARTED; the granted/denied map goes to
     * PermissionInsetsListener.
     */
    val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
        PermissionInsetsListener(this)
    )

    /**
     * Wraps the base context before the activity resolves any resource, so strings, layout and
     * theme lookups all go through the wrapper.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ContextWrapperCompat.wrap(newBase))
    }

    /**
     * Back first dismisses an open result and clears the lookup fields, with the same effect as
     * resetState; only when no result is shown does it ask to exit, and the Cancel button with a
     * null listener just closes the dialog.
     */
    override fun onBackPressed() {
        if (binding.resultCard.visibility == View.VISIBLE) {
            binding.resultCard.visibility = View.GONE
            currentVideoUrl = null
            baseUrl = "https://drararen.com"
            resultUrl = null
        } else {
            androidx.appcompat.app.AlertDialog.Builder(this).setTitle(getString(R.string.exit_app_title))
                .setMessage(getString(R.string.exit_app_message))
                .setPositiveButton(getString(R.string.exit), DialogButtonListener(this, 0))
                .setNegativeButton(getString(R.string.cancel), null).create().show()
        }
    }


    override
    /**
     * Builds the view binding by hand: it inflates the layout, looks up each required child in a
     * fixed order, and constructs MainActivityBinding only after every lookup succeeds. Then it
     * sets the content view, starts analytics, styles the system bars, wires listeners, possibly
     * asks for permissions, starts the settings load, and finally handles the launching intent.
     * The order matters: binding and drararenExtractor are assigned before any listener can fire
     * and before handleIntent reads them.
     */
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Turns off system-window fitting so the layout draws behind the status and navigation
        // bars; the insets listener set on the root further down is what keeps content out from
        // under them.
        EdgeToEdgeUtils.setDecorFitsSystemWindows(
            window,
            false
        )

        // Every view of the layout must be present; a missing one is reported by its resource name
        val inflate = layoutInflater.inflate(R.layout.activity_main, null, false)
        // Each lookup is nested inside the previous one, and each has a matching throw at its own
        // depth, so the first absent id wins; for example, with logo_image present and
        // close_button absent, control falls to the throw that names close_button.
        val logoImage = ViewBindings.findChildViewById<ImageView>(inflate, R.id.logo_image)
        if (logoImage != null) {
            val closeButton = ViewBindings.findChildViewById<MaterialButton>(inflate, R.id.close_button)
            if (closeButton != null) {
                val appBar = ViewBindings.findChildViewById<AppBarLayout>(inflate, R.id.appBar)
                if (appBar != null) {
                    val downloadButton = ViewBindings.findChildViewById<MaterialButton>(inflate, R.id.download_button)
                    if (downloadButton != null) {
                        val helpIcon = ViewBindings.findChildViewById<ImageView>(inflate, R.id.help_icon)
                        if (helpIcon != null) {
                            val shareIcon = ViewBindings.findChildViewById<ImageView>(inflate, R.id.share_icon)
                            if (shareIcon != null) {
                                val processButton =
                                    ViewBindings.findChildViewById<MaterialButton>(inflate, R.id.process_button)
                                if (processButton != null) {
                                    val openButton = ViewBindings.findChildViewById<MaterialButton>(inflate, R.id.open_button)
                                    if (openButton != null) {
                                        val previewButton = ViewBindings.findChildViewById<MaterialButton>(inflate, R.id.preview_button)
                                        if (previewButton != null) {
                                            val resultActions = ViewBindings.findChildViewById<LinearLayout>(inflate, R.id.result_actions)
                                            if (resultActions != null) {
                                                val pasteButton = ViewBindings.findChildViewById<MaterialButton>(inflate, R.id.paste_button)
                                                if (pasteButton != null) {
                                                    val progressBar = ViewBindings.findChildViewById<ProgressBar>(inflate, R.id.progress_bar)
                                                    if (progressBar != null) {
                                                        val toolbar = ViewBindings.findChildViewById<MaterialToolbar>(inflate, R.id.toolbar)
                                                        if (toolbar != null) {
                                                            val urlInput = ViewBindings.findChildViewById<TextInputEditText>(inflate, R.id.url_input)
                                                            if (urlInput != null) {
                                                                val urlInputCard = ViewBindings.findChildViewById<MaterialCardView>(inflate, R.id.url_input_card)
                                                                if (urlInputCard != null) {
                                                                    val urlInputLayout = ViewBindings.findChildViewById<TextInputLayout>(inflate, R.id.url_input_layout)
                                                                    if (urlInputLayout != null) {
                                                                        val resultCard = ViewBindings.findChildViewById<MaterialCardView>(inflate, R.id.result_card)
                                                                        if (resultCard != null) {
                                                                            val resultThumbnail = ViewBindings.findChildViewById<ImageView>(inflate, R.id.result_thumbnail)
                                                                            if (resultThumbnail != null) {
                                                                                val resultTitle = ViewBindings.findChildViewById<TextView>(inflate, R.id.result_title)
                                                                                if (resultTitle != null) {
                                                                                    // The cast needs the inflated root to be a
                                                                                    // ConstraintLayout, otherwise it throws
                                                                                    // ClassCastException; the arguments must follow the
                                                                                    // binding constructor's parameter order, because
                                                                                    // several share a type, such as the eight
                                                                                    // MaterialButtons.
                                                                                    val binding = MainActivityBinding(
                                                                                        inflate as ConstraintLayout,
                                                                                        logoImage,
                                                                                        closeButton,
                                                                                        appBar,
                                                                                        downloadButton,
                                                                                        helpIcon,
                                                                                        shareIcon,
                                                                                        processButton,
                                                                                        openButton,
                                                                                        previewButton,
                                                                                        pasteButton,
                                                                                        progressBar,
                                                                                        toolbar,
                                                                                        urlInput,
                                                                                        urlInputLayout,
                                                                                        resultCard,
                                                                                        resultThumbnail,
                                                                                        resultTitle
                                                                                    )
                                                                                    // Stored in the field before any listener is
                                                                                    // attached, because the click listeners and
                                                                                    // callbacks reach views through binding.
                                                                                    this.binding = binding
                                                                                    setContentView(inflate)

                                                                                    // Created here, before handleIntent runs at the end
                                                                                    // of onCreate, because processUrl calls it straight
                                                                                    // away for a VIEW or shared link.
                                                                                    drararenExtractor =
                                                                                        LinkResolver()

                                                                                    // Initialization has to come before the first
                                                                                    // logEvent and logScreenView below.
                                                                                    AnalyticsHelper.initialize(
                                                                                        this
                                                                                    )
                                                                                    AnalyticsHelper.logEvent(
                                                                                        "app_open",
                                                                                        null
                                                                                    )
                                                                                    AnalyticsHelper.logScreenView(
                                                                                        "main_activity"
                                                                                    )

                                                                                    // The card starts hidden and is shown only by the
                                                                                    // success path of processing.
                                                                                    binding.resultCard.visibility =
                                                                                        View.GONE
                                                                                    // Status bar takes the surface color and the
                                                                                    // navigation bar the brand color; with edge-to-edge
                                                                                    // on, these colors show behind the drawn content.
                                                                                    window.statusBarColor = ContextCompat.getColor(this, R.color.surface)
                                                                                    window.navigationBarColor = ContextCompat.getColor(this, R.color.brand_primary)

                                                                                    val systemBarStyler = WindowInsetsControllerCompat(window, window.decorView)

                                                                                    // Setting the light-appearance flags to false asks
                                                                                    // for light bar icons, suited to the dark bar colors
                                                                                    // set above.
                                                                                    systemBarStyler.isAppearanceLightStatusBars = false
                                                                                    systemBarStyler.isAppearanceLightNavigationBars = false

                                                                                    // The same PermissionInsetsListener class also
                                                                                    // serves as the permission-result callback; here it
                                                                                    // handles window insets for the root view.
                                                                                    ViewCompat.setOnApplyWindowInsetsListener(
                                                                                        binding.root,
                                                                                        PermissionInsetsListener(this)
                                                                                    )

                                                                                    // Making the toolbar the action bar is what lets
                                                                                    // onCreateOptionsMenu fill it and
                                                                                    // onOptionsItemSelected receive its items.
                                                                                    setSupportActionBar(
                                                                                        binding.toolbar
                                                                                    )
                                                                                    supportActionBar?.setDisplayHomeAsUpEnabled(
                                                                                        false
                                                                                    )

                                                                                    // Turning home-as-up off drops the layout's icon; the settings icon is set again.
                                                                                    binding.toolbar.setNavigationIcon(R.drawable.ic_settings)
                                                                                    binding.toolbar.setNavigationOnClickListener(
                                                                                        NavigationClickListener()
                                                                                    )

                                                                                    // Every MainClickListener gets the activity and an
                                                                                    // integer kind; kinds 0 through 9 are each given to
                                                                                    // exactly one view in this block, so a new kind must
                                                                                    // not reuse a number.
                                                                                    binding.processButton.setOnClickListener(MainClickListener(
                                                                                        this,
                                                                                        3
                                                                                    ))
                                                                                    binding.pasteButton.setOnClickListener(MainClickListener(this, 4))
                                                                                    binding.downloadButton.setOnClickListener(MainClickListener(this, 5))
                                                                                    binding.closeButton.setOnClickListener(MainClickListener(this, 6))
                                                                                    binding.urlInputLayout.setEndIconOnClickListener(MainClickListener(this, 2))
                                                                                    // The watcher gets the activity and kind 1 and
                                                                                    // reacts to every edit of the URL field.
                                                                                    binding.urlInput.addTextChangedListener(UrlTextWatcher(this, 1))
                                                                                    // The clear icon starts hidden; this line runs after
                                                                                    // the watcher is attached, so any later change to
                                                                                    // its visibility comes from that code rather than
                                                                                    // from the layout.
                                                                                    binding.urlInputLayout.isEndIconVisible = false

                                                                                    binding.openButton.setOnClickListener(MainClickListener(this, 0))
                                                                                    binding.previewButton.setOnClickListener(MainClickListener(this,
                                                                                        1
                                                                                    ))
                                                                                    binding.helpIcon.setOnClickListener(MainClickListener(this,
                                                                                        7
                                                                                    ))
                                                                                    binding.shareIcon.setOnClickListener(MainClickListener(this,
                                                                                        8
                                                                                    ))
                                                                                    // Kind 9 goes to the remote upload button read from
                                                                                    // the binding.
                                                                                    binding.remoteUploadButton.setOnClickListener(MainClickListener(this, 9))

                                                                                    // Raises the app bar's drawing order among its
                                                                                    // siblings so it stays above content that overlaps
                                                                                    // it in the ConstraintLayout.
                                                                                    binding.appBar.bringToFront()

                                                                                    // Missing permissions are requested only on the first launch
                                                                                    val sharedPref = getSharedPreferences(
                                                                                        "app_prefs",
                                                                                        MODE_PRIVATE
                                                                                    )
                                                                                    // The default true means a missing key counts as a
                                                                                    // first launch.
                                                                                    if (sharedPref.getBoolean(
                                                                                            "is_first_launch",
                                                                                            true
                                                                                        )
                                                                                    ) {
                                                                                        // Scans the same list that is requested below; it is
                                                                                        // fetched again at the request.
                                                                                        val requiredPermissions =
                                                                                            EdgeToEdgeUtils.requiredPermissions()
                                                                                        var allGranted =
                                                                                            true
                                                                                        for (permission in requiredPermissions) {
                                                                                            // The first permission not granted stops the scan, because one
                                                                                            // missing permission is enough to launch the
                                                                                            // request.
                                                                                            if (ContextCompat.checkSelfPermission(
                                                                                                    this,
                                                                                                    permission
                                                                                                ) != PackageManager.PERMISSION_GRANTED
                                                                                            ) {
                                                                                                allGranted =
                                                                                                    false
                                                                                                break
                                                                                            }
                                                                                        }

                                                                                        // The flag is written only inside this branch, so
                                                                                        // when every permission is already granted the key
                                                                                        // stays unset and the check repeats on the next
                                                                                        // launch.
                                                                                        if (!allGranted) {
                                                                                            permissionLauncher.launch(
                                                                                                EdgeToEdgeUtils.requiredPermissions()
                                                                                            )
                                                                                            // The edit extension applies asynchronously by
                                                                                            // default, so the write does not block onCreate.
                                                                                            sharedPref.edit {
                                                                                                putBoolean(
                                                                                                    "is_first_launch",
                                                                                                    false
                                                                                                )
                                                                                            }
                                                                                        }
                                                                                    }

                                                                                    // Runs in lifecycleScope, so the load is cancelled
                                                                                    // if the activity is destroyed before it finishes.
                                                                                    lifecycleScope.launch {
                                                                                        SettingsLoader(
                                                                                            this@MainActivity
                                                                                        ).load()
                                                                                    }

                                                                                    // Handled last, once binding, extractor and
                                                                                    // listeners are all in place, because both
                                                                                    // processing paths use them.
                                                                                    handleIntent(
                                                                                        intent
                                                                                    )
                                                                                    // The return skips the chain of throws below, each
                                                                                    // of which is reached only when its lookup returned
                                                                                    // null.
                                                                                    return
                                                                                }
                                                                                // getResourceName gives the full package:type/name
                                                                                // form, so the message reads "Missing required view
                                                                                // with ID: com.valbelix.app:id/result_title".
                                                                                throw NullPointerException(
                                                                                    "Missing required view with ID: ".concat(
                                                                                        inflate.resources.getResourceName(
                                                                                            R.id.result_title
                                                                                        )
                                                                                    )
                                                                                )
                                                                            }
                                                                            throw NullPointerException(
                                                                                "Missing required view with ID: ".concat(
                                                                                    inflate.resources.getResourceName(
                                                                                        R.id.result_thumbnail
                                                                                    )
                                                                                )
                                                                            )
                                                                        }
                                                                        throw NullPointerException(
                                                                            "Missing required view with ID: ".concat(
                                                                                inflate.resources.getResourceName(
                                                                                    R.id.result_card
                                                                                )
                                                                            )
                                                                        )
                                                                    }
                                                                    throw NullPointerException(
                                                                        "Missing required view with ID: ".concat(
                                                                            inflate.resources.getResourceName(
                                                                                R.id.url_input_layout
                                                                            )
                                                                        )
                                                                    )
                                                                }
                                                                throw NullPointerException(
                                                                    "Missing required view with ID: ".concat(
                                                                        inflate.resources.getResourceName(
                                                                            R.id.url_input_card
                                                                        )
                                                                    )
                                                                )
                                                            }
                                                            throw NullPointerException(
                                                                "Missing required view with ID: ".concat(
                                                                    inflate.resources.getResourceName(
                                                                        R.id.url_input
                                                                    )
                                                                )
                                                            )
                                                        }
                                                        throw NullPointerException(
                                                            "Missing required view with ID: ".concat(
                                                                inflate.resources.getResourceName(
                                                                    R.id.toolbar
                                                                )
                                                            )
                                                        )
                                                    }
                                                    throw NullPointerException(
                                                        "Missing required view with ID: ".concat(
                                                            inflate.resources.getResourceName(
                                                                R.id.progress_bar
                                                            )
                                                        )
                                                    )
                                                }
                                                throw NullPointerException(
                                                    "Missing required view with ID: ".concat(
                                                        inflate.resources.getResourceName(
                                                            R.id.paste_button
                                                        )
                                                    )
                                                )
                                            }
                                            throw NullPointerException("Missing required view with ID: ".concat(
                                                inflate.resources.getResourceName(
                                                    R.id.result_actions
                                                ))
                                            )
                                        }
                                        throw NullPointerException(
                                            "Missing required view with ID: ".concat(
                                                inflate.resources.getResourceName(
                                                    R.id.preview_button
                                                )
                                            )
                                        )
                                    }
                                    throw NullPointerException(
                                      "Missing required view with ID: ".concat(
                                            inflate.resources.getResourceName(
                                                R.id.open_button
                                            )
                                        )
                                    )
                                }
                                throw NullPointerException(
                                    "Missing required view with ID: ".concat(
                                        inflate.resources.getResourceName(
                                            R.id.process_button
                                        )
                                    )
                                )
                            }
                            throw NullPointerException(
                                "Missing required view with ID: ".concat(
                                    inflate.resources.getResourceName(
                                        R.id.share_icon
                                    )
                                )
                            )
                        }
                        throw NullPointerException(
                            "Missing required view with ID: ".concat(
                                inflate.resources.getResourceName(
                                    R.id.help_icon
                                )
                            )
                        )
                    }
                    throw NullPointerException(
                        "Missing required view with ID: ".concat(
                            inflate.resources.getResourceName(
                                R.id.download_button
                            )
                        )
                    )
                }
                throw NullPointerException(
                    "Missing required view with ID: ".concat(
                        inflate.resources.getResourceName(
                            R.id.appBar
                        )
                    )
                )
            }
            throw NullPointerException(
                "Missing required view with ID: ".concat(
                    inflate.resources.getResourceName(
                        R.id.close_button
                    )
                )
            )
        }
        throw NullPointerException(
            "Missing required view with ID: ".concat(
                inflate.resources.getResourceName(
                    R.id.logo_image
                )
            )
        )
    }

    /**
     * Inflates the static menu items first, then appends one item for each app; returning true
     * makes the menu show.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        // The loaded settings' apps follow in the overflow menu; each opens its link.
        for (app in moreAppsConfig.apps) {
            menu.add(app.name).setOnMenuItemClickListener {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(app.url)))
                true
            }
        }
        return true
    }

    /**
     * invalidateOptionsMenu makes the system call onCreateOptionsMenu again, which is how a new
     * moreAppsConfig gets its app entries into the menu.
     */
    fun setupMoreAppsTab() = invalidateOptionsMenu()

    /** Follows the link's redirects and returns the final URL. */
    fun resolveRedirect(url: String): String =
        httpClient.newCall(Request.Builder().url(url).build()).execute().use { it.request.url.toString() }

    /**
     * The superclass runs first, then pending handler work is dropped and a close event is logged.
     */
    override fun onDestroy() {
        super.onDestroy()
        mainHandler.removeCallbacksAndMessages(null)
        // The safe call skips the log when the analytics instance is null; the event carries an
        // empty parameter bundle.
        AnalyticsHelper.firebaseAnalytics?.logEvent(
            "app_close", ParametersBuilder().bundle
        )
    }

    /**
     * setIntent makes later getIntent calls return this intent instead of the one that started the
     * activity; the link is then processed like a fresh launch.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    /**
     * The share, privacy, terms and about items are handled here and return true; any other id
     * goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        if (itemId == R.id.action_share) {
            try {
                AnalyticsHelper.logEvent(
                    "app_shared", null
                )
                AnalyticsHelper.logAction(
                    "share_app", "main_activity"
                )

                // Version and name are read at tap time, so the shared text matches the installed
                // build.
                val version = getAppVersionName()
                val appUrl = moreAppsConfig.findAppUrl(packageName)
                // findAppUrl may give null. The store link is then built from the package name,
                // for example id=com.valbelix.app.
                val finalAppUrl =
                    appUrl ?: "https://play.google.com/store/apps/details?id=$packageName"
                // With no website in the loaded settings, a fixed site address is used in its
                // place.
                val moreApps = moreAppsConfig.websiteUrl ?: "https://app.example/"
                val appName = getString(R.string.app_name)

                // trimIndent removes the common leading whitespace from the template, so the
                // shared text starts at the left margin.
                val shareText = """
                📱 $appName $version

                🎥 A simple and efficient Drararen downloader for Android!

                ✨ Features:
                • Download videos from Drararen
                • Support all Drararen domains
                • Built-in video player
                • Download progress tracking
                • Manage your downloads

                📱 Download from Google Play Store:
                $finalAppUrl

                🌐 More apps: $moreApps

                Download $appName now and enjoy seamless video downloading! 🚀

                #DrararenDownloaderPro #Drararen #VideoDownloader #Android #ExampleApps
            """.trimIndent()

                // A plain-text SEND intent with the text as body and the app name as subject; the
                // chooser lets the user pick the target app every time.
                val shareIntent = Intent().apply {
                    action = Intent.ACTION_SEND
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, shareText)
                    putExtra(Intent.EXTRA_SUBJECT, appName)
                }

                startActivity(
                    Intent.createChooser(
                        shareIntent, getString(R.string.share_via)
                    )
                )
            } catch (e: java.lang.Exception) {
                // Any failure while building or launching the share, for example no app able to
                // handle the intent, is logged and shown as a toast; the item still counts as
                // handled.
                Log.e("MainActivity", "Error sharing app: ${e.message}", e)
                Toast.makeText(
                    this, getString(R.string.share_failed), Toast.LENGTH_SHORT
                ).show()
            }
            return true
        } else if (itemId == R.id.action_privacy) {
            // Uses the platform AlertDialog, not the appcompat one from onBackPressed; the update
            // date is today's date at display time, formatted as day, short month and four-digit
            // year in the device locale.
            val version = getAppVersionName()
            val appName = getString(R.string.app_name)

            val privacyText = """
            Privacy Policy for $appName $version

            Last updated: ${SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(Date())}

            Information We Collect:
            • No personal data is collected
            • URLs are processed locally on your device
            • Download history is stored locally on your device

            How We Use Information:
            • URLs are used only for downloading videos
            • No data is sent to external servers
            • All processing happens on your device

            Data Security:
            • All data remains on your device
            • No internet transmission of personal data
            • Local storage only

            For detailed privacy information and data handling practices, visit our privacy policy page:
            https://app.example/privacy/streamtapedownloaderpro/
        """.trimIndent()

            AlertDialog.Builder(this).setTitle("Privacy Policy").setMessage(privacyText)
                .setPositiveButton(
                    "OK", null
                ).show()
            return true
        } else if (itemId == R.id.action_terms) {
            val version = getAppVersionName()
            val appName = getString(R.string.app_name)

            val termsText = """
            Terms of Service for $appName $version

            Last updated: ${SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(Date())}

            Acceptance of Terms:
            By using $appName, you agree to these terms and conditions.

            Use of the App:
            • Use the app responsibly and legally
            • Respect copyright laws
            • Do not use for illegal activities

            Limitations:
            • App is provided "as is"
            • No warranty of any kind
            • Use at your own risk

            Changes to Terms:
            • Terms may be updated without notice
            • Continued use constitutes acceptance
            • App may be updated without notice

            By using this app, you agree to these terms and conditions.
        """.trimIndent()

            // The dialog's title, message and button all come from string resources.
            AlertDialog.Builder(this).setTitle(getString(R.string.terms_of_service))
                .setMessage(getString(R.string.use_responsibly))
                .setPositiveButton(
                    getString(R.string.ok),
                    null
                ).show()
            return true
        } else if (itemId == R.id.action_about) {
            val version = getAppVersionName()
            val appName = getString(R.string.app_name)
            val moreApps = moreAppsConfig.websiteUrl ?: "https://app.example/"

            val aboutText = """
            $appName $version

            A simple and efficient Drararen downloader for Android.

            🌐 More apps: $moreApps
        """.trimIndent()

            // about_message is a format string that gets four arguments in this order: app name,
            // version, description, more-apps URL.
            AlertDialog.Builder(this).setTitle(getString(R.string.about))
                .setMessage( getString(
                                R.string.about_message,
                                appName,
                                version,
                                getString(R.string.app_description),
                                moreApps
                           )
                )
                .setPositiveButton(getString(R.string.ok), null).show()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Each resume makes the logo visible again, whatever hid it earlier.
     */
    override fun onResume() {
        super.onResume()
        if (binding.logoImage.visibility != View.VISIBLE) {
            binding.logoImage.visibility=View.VISIBLE
        }
    }

    /**
     * The counter reset gives this download the full maxRetries attempts; the button stays
     * disabled and labelled as processing while requestLink's work runs.
     */
    fun startDownload(url: String) {
        linkRetryCount = 0
        binding.downloadButton.isEnabled = false
        binding.downloadButton.text = getString(R.string.processing)
        requestLink(url)
    }

    /**
     * Prefixes the installed versionName with "v", so "2.3" becomes "v2.3"; if the package lookup
     * fails, "v1.0" is shown.
     */
    fun getAppVersionName(): String {
        return try {
            "v" + packageManager.getPackageInfo(packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            "v1.0"
        }
    }

    /**
     * A null intent yields a null action and null data, which match neither branch, so nothing
     * happens.
     */
    fun handleIntent(intent: Intent?) {
        val action = intent?.action
        val data = intent?.data

        if (Intent.ACTION_VIEW == action && data != null) {
            val url = data.toString()
            Log.d("MainActivity", "Handling App Link: $url")

            // Only when both the host and the server query parameter match does the link go to
            // processApiUrl; every other VIEW link fills the input and goes through processUrl.
            if (data.host == "api.example" && data.getQueryParameter("server") == "4") {
                processApiUrl(url)
            } else {
                binding.urlInput.setText(url)
                // data is known to be non-null here, but its string form can still be empty, and
                // that is not processed.
                if (url.isNotEmpty()) {
                    processUrl(url)
                }
            }
        } else if (Intent.ACTION_SEND == action && intent.type == "text/plain") {
            val sharedText = intent.getStringExtra(Intent.EXTRA_TEXT)
            if (sharedText != null) {
                // Finds the first http or https match in the shared text; the match ends at the
                // first character outside the class, such as a space, so with "see http… now" only
                // the URL part is taken.
                val pattern = Pattern.compile(
                    "(https?://[\\w\\d:#@%/\\\$()~_?\\+-=\\\\\\.&]*)",
                    Pattern.CASE_INSENSITIVE
                )
                val matcher = pattern.matcher(sharedText)
                val extractedUrl =
                    if (matcher.find()) matcher.group(1) else null

                // Shared text with no URL in it is ignored without any feedback.
                if (extractedUrl != null) {
                    Log.d("MainActivity", "Handling Shared URL: $extractedUrl")
                    binding.urlInput.setText(extractedUrl)

                    // Parsed again so that shared links follow the same API-host routing as VIEW
                    // links above.
                    val uri = Uri.parse(extractedUrl)
                    if (uri.host == "api.example" && uri.getQueryParameter("server") == "4") {
                        processApiUrl(extractedUrl)
                    } else {
                        processUrl(extractedUrl)
                    }
                }
            }
        }
    }

    /**
     * Performs the same four steps as the result-card branch of onBackPressed, returning the
     * screen to its pre-lookup state.
     */
    fun resetState() {
        binding.resultCard.visibility = View.GONE
        currentVideoUrl = null
        baseUrl = "https://drararen.com"
        resultUrl = null
    }

    /**
     * The result card is hidden and the progress bar shown before the fetch starts; on success the
     * two lookup fields are filled before the result is handed to the UI runnable.
     */
    fun processUrl(url: String) {
        binding.resultCard.visibility = View.GONE
        binding.progressBar.visibility = View.VISIBLE
        // The info step: the result card (UiDispatchRunnable kind 4) or an error toast (kind 5).
        lifecycleScope.launch {
            val info = drararenExtractor.fetchVideoInfo(url, baseUrl)
            info.onSuccess {
                // extractVideoId may return null, and the raw input URL is then stored in its
                // place.
                currentVideoUrl = drararenExtractor.extractVideoId(url) ?: url
                resultUrl = it.thumbnailUrl
            }
            // getOrNull() ?: exceptionOrNull() passes the info object on success and the Throwable
            // on failure, so one argument carries either outcome.
            runOnUiThread(UiDispatchRunnable(if (info.isSuccess) 4 else 5, this@MainActivity, info.getOrNull() ?: info.exceptionOrNull()))
        }
    }

    /**
     * Puts the API URL in the field and locks the process button with a processing label while the
     * redirect coroutine runs; the coroutine gets the activity and the original URL.
     */
    fun processApiUrl(apiUrl: String) {
        binding.urlInput.setText(apiUrl)
        binding.processButton.isEnabled = false
        binding.processButton.text = getString(R.string.processing)
        binding.progressBar.visibility = View.VISIBLE
        lifecycleScope.launch {
            ResolveRedirectCoroutine(this@MainActivity, apiUrl).run()
        }
    }

    /**
     * Trace: the first call moves the count from 0 to 1 and launches with no notice; calls two to
     * five also post UiRunnable kind 1 before launching; the sixth call finds 5 ≥ 5, posts kind 0
     * and returns without launching, so at most five launches happen per startDownload.
     */
    fun requestLink(url: String) {
        if (linkRetryCount >= maxRetries) {
            runOnUiThread(UiRunnable(this, 0))
            return
        }
        // The increment comes before the launch, so a coroutine that calls requestLink again sees
        // the updated count.
        linkRetryCount++
        if (linkRetryCount > 1) {
            runOnUiThread(UiRunnable(this, 1))
        }
        // Each attempt builds a new VideoUrlDownloadCoroutine for the same URL.
        lifecycleScope.launch {
            VideoUrlDownloadCoroutine(this@MainActivity, url).run()
        }
    }

    /**
     * Same accounting as requestLink, with kind 3 posted on attempts two to five and kind 2 once
     * the five attempts are used up.
     */
    fun requestPage(url: String) {
        if (pageRetryCount >= maxRetries) {
            runOnUiThread(UiRunnable(this, 2))
            return
        }
        pageRetryCount++
        if (pageRetryCount > 1) {
            runOnUiThread(UiRunnable(this, 3))
        }
        // Each attempt builds a new VideoUrlExtractCoroutine for the same URL, launched in
        // lifecycleScope and cancelled with the activity.
        lifecycleScope.launch {
            VideoUrlExtractCoroutine(this@MainActivity, url).run()
        }
    }
}
