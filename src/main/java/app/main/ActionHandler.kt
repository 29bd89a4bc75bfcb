/*
 * Turns a numeric action id into the per-row behaviour for a download entry. It opens a downloaded
 * video only after the activity's ad check, sends a cancel request to the download service, or
 * asks for confirmation before passing the delete to DeleteDialogListener. Each instance is a
 * function that takes the row item, so one object per action can be passed wherever a callback is
 * expected. Both owner and value are cast on use, so a wrong type fails with a ClassCastException
 * only when the action runs.
 */
package app.main

import android.content.Intent
import androidx.appcompat.app.AlertDialog
import app.analytics.AnalyticsHelper
import com.valbelix.app.DownloadsActivity
import com.valbelix.app.R
import com.valbelix.app.service.DownloadService
import app.model.DownloadItem

/**
 * Dispatches on id for a DownloadItem row. 0 opens its file, 1 cancels its download by file code,
 * and 2 confirms its deletion. owner must be a DownloadsActivity.
 */
class ActionHandler(
    private val owner: Any,
    private val id: Int
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (id) {
            0 -> {
                // The item must carry a file; a null file throws here, before any analytics are
                // logged.
                val file = (value as DownloadItem).file!!
                val activity = owner as DownloadsActivity
                val name = file.name
                // The file code is the name without its .mp4 suffix. For example, video123.mp4
                // gives video123, while clip.mkv (suffix not removed, so equal to name) and .mp4
                // (empty result) both give unknown.
                val fileCode = name.removeSuffix(".mp4").takeIf { it != name && it.isNotEmpty() } ?: "unknown"
                AnalyticsHelper.logAction("open_file", "downloads_activity")
                AnalyticsHelper.logEvent("video_play", mapOf("file_code" to fileCode))
                // Show the ad first, then open the downloaded video
                activity.adManager.checkAndRun(activity) { activity.launchLocalVideo(file, fileCode) }
            }
            1 -> {
                val fileCode = (value as DownloadItem).fileCode
                val activity = owner as DownloadsActivity
                // The download is named only by the file_code extra, not by the file. startService
                // delivers this intent to DownloadService.
                val intent = Intent(activity, DownloadService::class.java).apply {
                    action = "com.valbelix.app.CANCEL_DOWNLOAD"
                    putExtra("file_code", fileCode)
                }
                activity.startService(intent)
            }
            2 -> {
                val item = value as DownloadItem
                val activity = owner as DownloadsActivity
                val builder = AlertDialog.Builder(activity)
                builder.setTitle(activity.getString(R.string.delete_video_title))
                builder.setMessage(activity.getString(R.string.delete_video_message, item.fileName))
                // Nothing is deleted until the positive button is pressed; DeleteDialogListener id
                // 0 then acts on this activity and item. The negative button has a null listener,
                // so it only dismisses the dialog.
                builder.setPositiveButton(
                    activity.getString(R.string.btn_delete),
                    DeleteDialogListener(0, activity, item)
                )
                builder.setNegativeButton(activity.getString(R.string.btn_cancel), null)
                builder.create().show()
            }
        }
    }
}
