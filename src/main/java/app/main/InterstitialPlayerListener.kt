package app.main

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import com.valbelix.app.CustomInterstitialActivity

/** The interstitial closes, running its pending action, when the ad ends or cannot be played. */
class InterstitialPlayerListener(private val activity: CustomInterstitialActivity) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_ENDED) activity.finishWithCallback()
    }

    override fun onPlayerError(error: PlaybackException) {
        activity.finishWithCallback()
    }
}
