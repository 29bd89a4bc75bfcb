/*
 * Drives FullscreenVideoActivity under Robolectric and finds out what it plays by searching the
 * window's view tree for a PlayerView. One test plays a local file with the orientation preference
 * saved beforehand. The other passes a remote URL that fails, then polls until the player switches
 * to a freshly resolved URL.
 */
package com.valbelix.app

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import androidx.media3.ui.PlayerView
import app.prefs.PreferencesManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** Job 12: local and remote playback; a remote error re-extracts the link from the stand-in's page. */
@RunWith(RobolectricTestRunner::class)
class FullscreenVideoActivityTest {

    /**
     * Depth-first search that returns the first PlayerView found, or null if the tree has none.
     */
    private fun View.playerView(): PlayerView? =
        this as? PlayerView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.playerView() }

    /**
     * Null when there is no player, no item yet, or no local configuration.
     */
    private fun playingUri(activity: FullscreenVideoActivity) =
        activity.window.decorView.playerView()?.player?.currentMediaItem?.localConfiguration?.uri

    @Test
    fun playsLocalFileInSavedOrientation() {
        val app = RuntimeEnvironment.getApplication()
        // commit writes synchronously, so the preference is in place before the activity reads it
        // at creation.
        PreferencesManager(app).sharedPreferences.edit().putString("fullscreen_mode", "landscape").commit()
        // The path is relative to the working directory. absoluteFile makes the extra and the
        // expected Uri use the same path.
        val file = File("stubs/standin/data/videos/k3m9x2p7q4aa.mp4").absoluteFile
        val intent = Intent(app, FullscreenVideoActivity::class.java)
            .putExtra("extra_file_path", file.path)
            .putExtra("extra_file_code", "k3m9x2p7q4aa")
        val controller = Robolectric.buildActivity(FullscreenVideoActivity::class.java, intent).setup()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, controller.get().requestedOrientation)
        assertEquals(Uri.fromFile(file), playingUri(controller.get()))
        controller.destroy()
    }

    @Test
    fun remoteErrorReExtractsTheLink() {
        val intent = Intent(RuntimeEnvironment.getApplication(), FullscreenVideoActivity::class.java)
            .putExtra("extra_video_url", "https://drararen.com/dl/expired.mp4")
            .putExtra("extra_file_code", "https://drararen.com/v/k3m9x2p7q4aa")
        val controller = Robolectric.buildActivity(FullscreenVideoActivity::class.java, intent).setup()
        val fresh = Uri.parse("https://drararen.com/dl/k3m9x2p7q4aa.mp4")
        // Waits up to 20 s. Each turn sleeps in real time so background network work can progress,
        // then advances the main looper by 200 ms. If the deadline passes, the assertion below
        // shows the last URI seen.
        val deadline = System.currentTimeMillis() + 20000
        while (playingUri(controller.get()) != fresh && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        }
        assertEquals(fresh, playingUri(controller.get()))
        controller.destroy()
    }
}
