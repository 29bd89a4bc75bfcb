/*
 * Turns download broadcasts into row updates in a downloads list, for either an activity host or a
 * fragment host. onReceive picks a handler by mode, and each handler reads the action and the
 * "file_code" extra. It then builds a fresh DownloadItem, which the host's adapter.updateItem uses
 * to replace or append the matching row. The activity handler also logs completion, failure and
 * cancellation through logAnalyticsEvent. The fragment handler logs nothing but reveals the list
 * when progress arrives, and both save a non-empty thumbnail URL through the host's preferences on
 * completion.
 */
package app.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.view.View
import com.valbelix.app.DownloadsActivity
import com.google.firebase.analytics.ktx.ParametersBuilder
import app.analytics.AnalyticsHelper
import app.model.DownloadItem
import app.model.DownloadStatus
import app.drararen.DownloadsFragment
import java.io.File

/**
 * The host is cast according to mode. Mode 0 needs a DownloadsActivity and mode 1 a
 * DownloadsFragment. A mismatched host throws ClassCastException on the first broadcast received.
 */
class DownloadReceiver(private val host: Any, private val mode: Int) : BroadcastReceiver() {

    /**
     * The context argument is not used, and the cast on host is repeated for every broadcast.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        when (mode) {
            MODE_ACTIVITY -> handleActivity(host as DownloadsActivity, intent)
            MODE_FRAGMENT -> handleFragment(host as DownloadsFragment, intent)
        }
    }

    private fun handleActivity(host: DownloadsActivity, intent: Intent?) {
        // A null intent, or one without an action, is dropped without any update.
        val action = intent?.action ?: return
        // The previous line already returned on a null intent, so this only gives the branches
        // below a non-null local.
        val safeIntent = intent ?: return
        when (action) {
            "com.valbelix.app.DOWNLOAD_PROGRESS" -> {
                // A broadcast without "file_code" is dropped; missing numeric extras default to 0,
                // so a progress broadcast without sizes shows 0 bytes and 0 percent.
                val fileCode = safeIntent.getStringExtra("file_code") ?: return
                val progress = safeIntent.getIntExtra("progress", 0)
                val speed = safeIntent.getLongExtra("speed", 0L)
                val downloadedBytes = safeIntent.getLongExtra("downloaded_bytes", 0L)
                val totalBytes = safeIntent.getLongExtra("total_bytes", 0L)
                val thumbnailUrl = safeIntent.getStringExtra("thumbnail_url")
                // Each progress broadcast builds a whole new item with no file, and updateItem
                // replaces the row with this code or appends one. A first progress event for an
                // unknown code therefore adds a row named "<fileCode>.mp4".
                host.adapter.updateItem(fileCode, DownloadItem(fileCode, "$fileCode.mp4", status = DownloadStatus.DOWNLOADING, progress = progress, speed = speed, downloadedBytes = downloadedBytes, totalBytes = totalBytes, thumbnailUrl = thumbnailUrl))
            }
            "com.valbelix.app.DOWNLOAD_COMPLETE" -> {
                val fileCode = safeIntent.getStringExtra("file_code") ?: return
                val totalBytes = safeIntent.getLongExtra("total_bytes", 0L)
                val thumbnailUrl = safeIntent.getStringExtra("thumbnail_url")
                // The size goes in as a Long, and logAnalyticsEvent turns it into text.
                logAnalyticsEvent("download_completed", mapOf("file_code" to fileCode, "file_size" to totalBytes))
                // Only a non-null, non-empty URL is saved, so an empty extra never overwrites a
                // stored one.
                if (!thumbnailUrl.isNullOrEmpty()) host.preferencesManager.saveThumbnailUrl(fileCode, thumbnailUrl)
                // The file is looked up as Downloads/DrararenDownloaderPro/<fileCode>.mp4. If it
                // is not found, the row is still marked completed but with file null, and the
                // adapter then shows it as missing.
                val downloadDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "DrararenDownloaderPro")
                val file = File(downloadDir, "$fileCode.mp4")
                // Progress is fixed at 100, and speed and downloadedBytes are left at
                // DownloadItem's defaults.
                host.adapter.updateItem(fileCode, DownloadItem(fileCode, "$fileCode.mp4", file = if (file.exists()) file else null, status = DownloadStatus.COMPLETED, progress = 100, totalBytes = totalBytes, thumbnailUrl = thumbnailUrl))
            }
            "com.valbelix.app.DOWNLOAD_FAILED" -> {
                val fileCode = safeIntent.getStringExtra("file_code") ?: return
                // A missing message is logged as "Unknown error"; the message is not put into the
                // row.
                val errorMessage = safeIntent.getStringExtra("error_message") ?: "Unknown error"
                val thumbnailUrl = safeIntent.getStringExtra("thumbnail_url")
                logAnalyticsEvent("download_failed", mapOf("file_code" to fileCode, "error_message" to errorMessage))
                // Only code, name, status and thumbnail are passed, so progress, sizes and file
                // take DownloadItem's defaults.
                host.adapter.updateItem(fileCode, DownloadItem(fileCode, "$fileCode.mp4", status = DownloadStatus.FAILED, thumbnailUrl = thumbnailUrl))
            }
            "com.valbelix.app.DOWNLOAD_CANCELLED" -> {
                val fileCode = safeIntent.getStringExtra("file_code") ?: return
                val thumbnailUrl = safeIntent.getStringExtra("thumbnail_url")
                logAnalyticsEvent("download_cancelled", mapOf("file_code" to fileCode))
                host.adapter.updateItem(fileCode, DownloadItem(fileCode, "$fileCode.mp4", status = DownloadStatus.CANCELLED, thumbnailUrl = thumbnailUrl))
            }
        }
    }

    /**
     * Follows the same action flow as handleActivity, but without analytics, and it reads
     * preferences through a nullable reference.
     */
    private fun handleFragment(host: DownloadsFragment, intent: Intent?) {
        val action = intent?.action ?: return
        val safeIntent = intent ?: return
        when (action) {
            "com.valbelix.app.DOWNLOAD_PROGRESS" -> {
                val fileCode = safeIntent.getStringExtra("file_code") ?: return
                val progress = safeIntent.getIntExtra("progress", 0)
                val speed = safeIntent.getLongExtra("speed", 0L)
                val downloadedBytes = safeIntent.getLongExtra("downloaded_bytes", 0L)
                val totalBytes = safeIntent.getLongExtra("total_bytes", 0L)
                val thumbnailUrl = safeIntent.getStringExtra("thumbnail_url")
                host.adapter.updateItem(fileCode, DownloadItem(fileCode, "$fileCode.mp4", status = DownloadStatus.DOWNLOADING, progress = progress, speed = speed, downloadedBytes = downloadedBytes, totalBytes = totalBytes, thumbnailUrl = thumbnailUrl))
                // binding must be non-null here. The first progress broadcast swaps the empty
                // placeholder for the list, and later ones find it already hidden and leave
                // visibility alone.
                if (host.binding!!.emptyLayout.visibility == View.VISIBLE) {
                    host.binding!!.emptyLayout.visibility = View.GONE
                    host.binding!!.recyclerView.visibility = View.VISIBLE
                }
            }
            "com.valbelix.app.DOWNLOAD_COMPLETE" -> {
                val fileCode = safeIntent.getStringExtra("file_code") ?: return
                val totalBytes = safeIntent.getLongExtra("total_bytes", 0L)
                val thumbnailUrl = safeIntent.getStringExtra("thumbnail_url")
                // When preferences is null the URL is not saved, but the row is still updated.
                if (!thumbnailUrl.isNullOrEmpty()) host.preferences?.saveThumbnailUrl(fileCode, thumbnailUrl)
                val downloadDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "DrararenDownloaderPro")
                val file = File(downloadDir, "$fileCode.mp4")
                host.adapter.updateItem(fileCode, DownloadItem(fileCode, "$fileCode.mp4", file = if (file.exists()) file else null, status = DownloadStatus.COMPLETED, progress = 100, totalBytes = totalBytes, thumbnailUrl = thumbnailUrl))
            }
            "com.valbelix.app.DOWNLOAD_FAILED" -> {
                val fileCode = safeIntent.getStringExtra("file_code") ?: return
                val thumbnailUrl = safeIntent.getStringExtra("thumbnail_url")
                // No error message is read in this mode.
                host.adapter.updateItem(fileCode, DownloadItem(fileCode, "$fileCode.mp4", status = DownloadStatus.FAILED, thumbnailUrl = thumbnailUrl))
            }
            "com.valbelix.app.DOWNLOAD_CANCELLED" -> {
                val fileCode = safeIntent.getStringExtra("file_code") ?: return
                val thumbnailUrl = safeIntent.getStringExtra("thumbnail_url")
                host.adapter.updateItem(fileCode, DownloadItem(fileCode, "$fileCode.mp4", status = DownloadStatus.CANCELLED, thumbnailUrl = thumbnailUrl))
            }
        }
    }

    // Logs the event only when analytics has been initialised
    private fun logAnalyticsEvent(name: String, params: Map<String, Any>) {
        val analytics = AnalyticsHelper.firebaseAnalytics ?: return
        val builder = ParametersBuilder()
        for ((key, value) in params) {
            // Each value is stored as a string parameter, so a file_size of 1048576L is sent as
            // "1048576".
            builder.param(key, value.toString())
        }
        analytics.logEvent(name, builder.bundle)
    }

    companion object {
        /**
         * These must match the mode passed when the receiver is created; any other value is
         * ignored.
         */
        private const val MODE_FRAGMENT = 1
        private const val MODE_ACTIVITY = 0
    }
}
