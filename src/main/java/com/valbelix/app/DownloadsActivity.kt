/*
 * Lists the video files in the public Downloads folder's DrararenDownloaderPro subfolder in a
 * RecyclerView, under a toolbar and above a banner ad, with the window drawn edge to edge.
 * onCreate styles the window, builds the adapter with three ActionHandler instances, scans the
 * folder and registers downloadReceiver for four download actions. onResume runs the scan again
 * each time the screen comes back to the foreground. loadDownloads passes plain File objects to
 * the adapter's syncFiles, and launchLocalVideo plays one finished file through DownloadActions.
 */
package com.valbelix.app

import app.ads.BannerAdManager
import app.analytics.AnalyticsHelper
import android.content.Context
import android.content.IntentFilter
import android.os.Bundle
import android.os.Environment
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.valbelix.app.databinding.DownloadsActivityBinding
import app.prefs.PreferencesManager
import app.main.ActionHandler
import app.main.DownloadActions
import app.main.DownloadReceiver
import app.main.DownloadsAdapter
import app.model.DownloadItem
import okhttp3.OkHttpClient
import java.io.File
import java.util.concurrent.TimeUnit

class DownloadsActivity : AppCompatActivity() {

    private lateinit var binding: DownloadsActivityBinding
    /**
     * Set in onCreate before the adapter is built, because the adapter receives this same
     * instance.
     */
    lateinit var preferencesManager: PreferencesManager
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    lateinit var adapter: DownloadsAdapter
    /**
     * The adapter is given this list instance, so the activity and adapter hold the same
     * ArrayList.
     */
    val videoFiles = ArrayList<DownloadItem>()
    val adManager = BannerAdManager.getInstance()

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ContextWrapperCompat.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With decor fitting turned off, content draws under the status and navigation bars, which
        // is why the insets listener below must pad the root view.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        binding = DownloadsActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        preferencesManager = PreferencesManager(this)

        window.statusBarColor = ContextCompat.getColor(this, R.color.dark_brown)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.theme_green)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        // False keeps light bar icons, which contrast with the dark brown and green bar colours
        // set just above.
        controller.isAppearanceLightStatusBars = false
        controller.isAppearanceLightNavigationBars = false

        // Pad the root view by the system bar insets
        val windowInsetsListener = OnApplyWindowInsetsListener { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Each edge is padded by its own bar size, so the toolbar sits below the status bar
            // and the list ends above the navigation bar; returning insets unconsumed lets child
            // views still see them.
            view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }
        ViewCompat.setOnApplyWindowInsetsListener(binding.root, windowInsetsListener)

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Track analytics
        AnalyticsHelper.initialize(this)
        AnalyticsHelper.logScreenView("downloads_activity")

        // Setup banner ad
        try {
            // A failure here is only logged, so the downloads list still opens when the banner
            // cannot load.
            adManager.loadBanner(binding.bannerAdView, this)
        } catch (e: Exception) {
            android.util.Log.e("DownloadsActivity", "Error setting up banner ad: ${e.message}", e)
        }

        // Initialize adapter
        // Open, cancel and delete are ActionHandler 0, 1 and 2.
        adapter = DownloadsAdapter(
            videoFiles,
            preferencesManager,
            ActionHandler(this, 0),
            ActionHandler(this, 1),
            ActionHandler(this, 2)
        )

        // Setup RecyclerView
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = adapter

        // Load downloads
        loadDownloads()

        // Register receiver for download service broadcasts
        val filter = IntentFilter().apply {
            // Only broadcasts with one of these four exact action strings reach downloadReceiver.
            addAction("com.valbelix.app.DOWNLOAD_PROGRESS")
            addAction("com.valbelix.app.DOWNLOAD_COMPLETE")
            addAction("com.valbelix.app.DOWNLOAD_FAILED")
            addAction("com.valbelix.app.DOWNLOAD_CANCELLED")
        }
        // Registration in onCreate is paired with unregistration in onDestroy, so the receiver
        // lives exactly as long as this activity instance.
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, filter)
    }


    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver)
    }

    fun loadDownloads() {
        // The folder is resolved fresh on every call, so files added or removed while the screen
        // was away show up on the next resume.
        val drararenDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "DrararenDownloaderPro")

        val files = if (drararenDir.exists()) {
            // The match is a substring test, not an extension test, so a name such as
            // clip.mp4.part also passes; listFiles returns null on an I/O error, which the elvis
            // below turns into an empty list.
            drararenDir.listFiles()?.filter { it.isFile && it.name.contains(".mp4") }
        } else {
            emptyList()
        }

        // Update adapter with current files
        adapter.syncFiles(files ?: emptyList<File>())
    }

    /**
     * onResume also follows the first onCreate, so the folder is scanned again right after the
     * initial load.
     */
    override fun onResume() {
        super.onResume()
        // Refresh when returning to activity
        loadDownloads()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    // Plays a finished download; ActionHandler 0 calls this after the ad gate.
    fun launchLocalVideo(file: File, fileCode: String) {
        // Each call builds a new DownloadActions for the given file and code and invokes it at
        // once.
        DownloadActions(this, file, fileCode).invoke()
    }

    // Receives download service broadcasts
    private val downloadReceiver = DownloadReceiver(this, 0)

    companion object {
        const val REQUEST_MODE = 0
    }
}
