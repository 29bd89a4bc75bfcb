package app.main

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import com.valbelix.app.FullscreenVideoActivity

/** A remote playback error (often an expired direct link) schedules a fresh extraction. */
class RemotePlayerListener(private val activity: FullscreenVideoActivity) : Player.Listener {
    override fun onPlayerError(error: PlaybackException) {
        activity.scheduleRetry()
    }
}
