package com.valbelix.app

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import com.valbelix.app.databinding.CustomInterstitialBinding
import kotlinx.coroutines.launch
import app.main.InterstitialPlayerListener
import app.main.LinkResolver

/**
 * Custom interstitial: video played via ProgressiveMediaSource with required headers.
 * Exposes static pendingCallback so the app can store a callback before launch.
 */
class CustomInterstitialActivity : AppCompatActivity() {

    lateinit var binding: CustomInterstitialBinding
    var player: ExoPlayer? = null
    val linkResolver = LinkResolver()

    override fun attachBaseContext(newBase: Context) {
        // The base context is wrapped before the activity uses it.
        super.attachBaseContext(ContextWrapperCompat.wrap(newBase))
    }

    companion object {
        /** Host app sets this before starting the activity; invoked when the activity closes */
        @JvmStatic
        var pendingCallback: (() -> Unit)? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = CustomInterstitialBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val videoUrl = intent.getStringExtra("video_url")
        // With no URL the activity closes at once but still runs the host callback, so the caller
        // is not left waiting.
        if (videoUrl.isNullOrEmpty()) {
            finishWithCallback()
            return
        }

        binding.btnCloseAd.setOnClickListener { finishWithCallback() }

        player = ExoPlayer.Builder(this).build()
        binding.playerView.player = player
        binding.progressBarAd.visibility = View.VISIBLE

        // Build the media source with request headers and start playback
        lifecycleScope.launch {
            if (player == null) return@launch
            val mediaItem = MediaItem.fromUri(videoUrl)
            val dataSourceFactory = DefaultHttpDataSource.Factory()
                .setDefaultRequestProperties(mapOf("Referer" to videoUrl))
            val mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(mediaItem)
            player?.setMediaSource(mediaSource)
            player?.prepare()
            player?.playWhenReady = true
        }

        player?.addListener(InterstitialPlayerListener(this))
    }

    override fun onBackPressed() {
        finishWithCallback()
    }

    /**
     * The callback is cleared right after it runs, so closing twice (button, then back) runs it
     * only once.
     */
    fun finishWithCallback() {
        pendingCallback?.invoke()
        pendingCallback = null
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        player?.release()
        player = null
        // This clears the callback without running it, unless a configuration change recreates the
        // activity, whose new instance then runs it. If the activity ends without going through
        // finishWithCallback, the host callback never runs.
        if (!isChangingConfigurations) pendingCallback = null
    }
}
