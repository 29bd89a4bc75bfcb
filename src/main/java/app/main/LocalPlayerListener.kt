package app.main

import android.widget.Toast
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import com.valbelix.app.FullscreenVideoActivity
import com.valbelix.app.R

/** A local file that cannot be played is reported like a missing one and closes the player. */
class LocalPlayerListener(private val activity: FullscreenVideoActivity) : Player.Listener {
    override fun onPlayerError(error: PlaybackException) {
        Toast.makeText(activity, activity.getString(R.string.err_file_not_found), Toast.LENGTH_SHORT).show()
        activity.finish()
    }
}
