/*
 * Runs on the UI thread to re-enable one of the main screen's buttons and then pass a
 * DownloadActions to activity.settings.checkAndRun instead of invoking it here. Mode 0 restores
 * the download button and builds a download action. Any other mode restores the preview button and
 * builds a playback action. param1 and param2 are read by position, so their meaning depends on
 * mode.
 */
package app.main

import com.valbelix.app.MainActivity
import com.valbelix.app.R

class ActivityUiRunnable(
    private val activity: MainActivity,
    private val param1: String,
    private val param2: String,
    private val mode: Int
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                activity.binding.downloadButton.isEnabled = true
                activity.binding.downloadButton.text = activity.getString(R.string.download_video)
                val videoUrl = param1
                val downloadUrl = param2

                // This picks the (fileCode, downloadUrl, activity) constructor, so param1 becomes
                // the action's file code and param2 the URL the service downloads.
                activity.settings.checkAndRun(
                    activity,
                    DownloadActions(videoUrl, downloadUrl, activity)
                )
            }
            else -> {
                activity.binding.previewButton.isEnabled = true
                activity.binding.previewButton.text = activity.getString(R.string.play_video)
                val videoUrl = param1
                val fileCode = param2

                // Picks the (activity, videoUrl, fileCode) constructor.
                activity.settings.checkAndRun(
                    activity,
                    DownloadActions(activity, videoUrl, fileCode)
                )
            }
        }
    }
}
