/*
 * Plays one video full screen with hidden system bars, either from a local file path or from a
 * remote URL paired with a file code. onCreate reads the intent extras, sets the orientation from
 * the fullscreen_mode preference and calls playLocalFile or playRemoteVideo, each of which first
 * releases any previous player and then builds a fresh ExoPlayer. For remote playback,
 * scheduleRetry and retryExtraction form a loop: after a delay, the link is resolved again from
 * fileCode through LinkResolver, and playback restarts with the new URL or another retry is
 * scheduled. releasePlayer is the single teardown point; it drops both the player and every
 * pending delayed retry.
 */
package com.valbelix.app

import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.net.toUri
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import com.valbelix.app.databinding.FullscreenVideoBinding
import app.prefs.PreferencesManager
import kotlinx.coroutines.launch
import app.main.LinkResolver
import app.main.LocalPlayerListener
import app.main.RemotePlayerListener
import java.io.File

/**
 * Fullscreen activity. Supports two modes:
 * 1. Video URL mode: takes video URL + fileCode, plays remote (re-extracting the link on retry)
 * 2. Local file mode: takes filePath, plays local file immediately
 */
class FullscreenVideoActivity : AppCompatActivity() {

    companion object {
        const val REQUEST_MODE = 0
    }

    private lateinit var binding: FullscreenVideoBinding
    private lateinit var preferencesManager: PreferencesManager
    private lateinit var linkResolver: LinkResolver

    private var player: ExoPlayer? = null
    private var videoUrl: String? = null
    private var fileCode: String? = null
    private var baseUrl: String = "https://drararen.com"
    private var isLocalFile = false
    private var filePath: String? = null

    /**
     * At most five retries, each posted two seconds after the previous failure, so the delays
     * alone add up to about ten seconds before giving up.
     */
    private val maxRetries = 5
    private val retryDelayMs = 2000L
    /**
     * Reset only in onCreate, so the five-retry budget covers the whole life of this activity
     * rather than each playback.
     */
    private var retryCount = 0
    /**
     * Main-looper handler so delayed retries run on the UI thread; releasePlayer clears every
     * message on it.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ContextWrapperCompat.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        binding = FullscreenVideoBinding.inflate(layoutInflater)
        setContentView(binding.root)

        preferencesManager = PreferencesManager(this)
        linkResolver = LinkResolver()

        // Check if playing local file or remote video
        videoUrl = intent.getStringExtra("extra_video_url")
        filePath = intent.getStringExtra("extra_file_path")
        fileCode = intent.getStringExtra("extra_file_code")
        baseUrl = intent.getStringExtra("extra_base_url") ?: "https://drararen.com"

        // A local path is enough on its own; otherwise both the URL and the file code are needed,
        // e.g. a URL without a file code closes the screen at once.
        if (filePath == null && (videoUrl == null || fileCode == null)) {
            finish()
            return
        }

        // When both a path and a URL are present, the local file wins.
        isLocalFile = filePath != null
        if (!isLocalFile) {
            retryCount = 0
        }

        // Apply fullscreen mode preference
        val fullscreenMode = preferencesManager.sharedPreferences.getString("fullscreen_mode", "portrait") ?: "portrait"
        // Any stored value other than landscape, including an unknown string, falls back to
        // portrait.
        requestedOrientation = when (fullscreenMode) {
            "portrait" -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            "landscape" -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // Hide system UI for immersive fullscreen
        hideSystemUi()

        if (isLocalFile) {
            // Play local file immediately
            filePath?.let { path ->
                playLocalFile(path)
            }
        } else {
            // Play remote video
            videoUrl?.let { url ->
                playRemoteVideo(url)
            } ?: finish()
        }
    }

    /**
     * Hides the bars again whenever the window regains focus, since a dialog or the notification
     * shade can bring them back.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) hideSystemUi()
    }

    override fun onResume() {
        super.onResume()
        hideSystemUi()
        // Resumes playback paused in onPause; if the player has already been released, this does
        // nothing.
        player?.play()
    }

    override fun onPause() {
        super.onPause()
        player?.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        releasePlayer()
    }

    /**
     * Releases before the back handling finishes the activity; the later releasePlayer in
     * onDestroy then finds no player and only clears an empty handler.
     */
    override fun onBackPressed() {
        releasePlayer()
        super.onBackPressed()
    }

    fun hideSystemUi() {
        // API 30 and above use the platform insets controller; older versions use the compat
        // controller plus the deprecated visibility flags.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.let { controller ->
                controller.hide(WindowInsets.Type.systemBars())
                controller.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            WindowCompat.setDecorFitsSystemWindows(window, false)
            val controller = WindowInsetsControllerCompat(window, window.decorView)
            controller.hide(WindowInsetsCompat.Type.systemBars())
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                )
            // If the fullscreen flag is ever cleared, the flags are applied again, so the bars
            // keep hiding themselves on older versions.
            window.decorView.setOnSystemUiVisibilityChangeListener {
                visibility ->
                if ((visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    hideSystemUi()
                }
            }
        }
    }

    /**
     * Releasing first makes sure only one player exists and cancels any retry still waiting on the
     * handler.
     */
    private fun playLocalFile(filePath: String) {
        releasePlayer()

        val file = File(filePath)
        // A missing file ends the screen with a short message instead of opening a player that
        // cannot play.
        if (!file.exists()) {
            Toast.makeText(this, getString(R.string.err_file_not_found), Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        player = ExoPlayer.Builder(this).build()
        player?.addListener(LocalPlayerListener(this))

        // DefaultDataSource reads file URIs, which the HTTP-only factory used for remote playback
        // cannot.
        val dataSourceFactory = DefaultDataSource.Factory(this)
        val mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory)
            .createMediaSource(MediaItem.fromUri(file.toUri()))

        player?.apply {
            setMediaSource(mediaSource)
            prepare()
            playWhenReady = true
        }

        binding.playerView.player = player
        // The player's fullscreen button works as an exit, going through onBackPressed so the
        // player is released.
        binding.playerView.setFullscreenButtonClickListener { onBackPressed() }
    }

    /**
     * Called from onCreate with the intent URL and from retryExtraction with each newly resolved
     * URL; every call replaces the previous player.
     */
    fun playRemoteVideo(videoUrl: String) {
        releasePlayer()

        player = ExoPlayer.Builder(this).build()
        player?.addListener(RemotePlayerListener(this))

        // Setup data source with required headers
        val dataSourceFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:115.0) Gecko/20100101 Firefox/115.0")
            .setDefaultRequestProperties(mapOf(
                "Referer" to videoUrl,
                "Accept" to "video/webm,video/ogg,video/*;q=0.9,application/ogg;q=0.7,audio/*;q=0.6,*/*;q=0.5",
                "Accept-Language" to "en-US,en;q=0.5",
                "Accept-Encoding" to "identity",
                "Connection" to "keep-alive",
                "Sec-Fetch-Dest" to "video",
                "Sec-Fetch-Mode" to "no-cors",
                "Sec-Fetch-Site" to "cross-site"
            ))

        val mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory)
            .createMediaSource(MediaItem.fromUri(videoUrl))

        player?.apply {
            setMediaSource(mediaSource)
            prepare()
            playWhenReady = true
        }

        binding.playerView.player = player
        binding.playerView.setFullscreenButtonClickListener { onBackPressed() }
    }

    /**
     * With retryCount at 5, no more retries are posted and only the final message appears.
     */
    fun scheduleRetry() {
        if (retryCount < maxRetries) {
            handler.postDelayed({ retryExtraction() }, retryDelayMs)
        } else {
            Toast.makeText(this, getString(R.string.err_failed_after_attempts), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Counts the attempt before resolving, so the first retry shows 1/5 and the fifth shows 5/5.
     */
    fun retryExtraction() {
        if (fileCode == null) return
        retryCount++
        android.util.Log.d("FullscreenVideoActivity", "Retrying video extraction and playback (attempt $retryCount/$maxRetries)")
        Toast.makeText(this, getString(R.string.message_retry_extraction, retryCount, maxRetries), Toast.LENGTH_SHORT).show()
        // lifecycleScope cancels this coroutine when the activity is destroyed, and its code runs
        // on the main thread, so creating the player here is allowed.
        lifecycleScope.launch {
            val extractionResult = linkResolver.extractLinkWithRetry(fileCode!!)
            if (extractionResult != null) {
                playRemoteVideo(extractionResult)
            } else {
                // A null result uses up the attempt and goes back through the limit check in
                // scheduleRetry.
                scheduleRetry()
            }
        }
    }

    fun releasePlayer() {
        // Removing every pending callback stops a delayed retryExtraction from building a new
        // player after this release or after the activity has closed.
        handler.removeCallbacksAndMessages(null)
        player?.release()
        player = null
    }
}
