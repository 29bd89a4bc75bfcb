package app.main

import android.widget.Toast
import com.valbelix.app.MainActivity
import com.valbelix.app.R

/**
 * Notices of the retry loops: 0 link attempts used up, 1 link retry, 2 page attempts used up,
 * 3 page retry. Used-up attempts restore the button of their flow.
 */
class UiRunnable(private val activity: MainActivity, private val kind: Int) : Runnable {
    override fun run() {
        val binding = activity.binding
        when (kind) {
            0, 2 -> {
                if (kind == 0) {
                    binding.downloadButton.isEnabled = true
                    binding.downloadButton.text = activity.getString(R.string.download_video)
                } else {
                    binding.previewButton.isEnabled = true
                    binding.previewButton.text = activity.getString(R.string.play_video)
                }
                Toast.makeText(activity, R.string.cannot_get_download_link, Toast.LENGTH_LONG).show()
            }
            else -> {
                val attempt = if (kind == 1) activity.linkRetryCount else activity.pageRetryCount
                Toast.makeText(
                    activity,
                    activity.getString(R.string.retrying_attempt_of, attempt, activity.maxRetries),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
}
