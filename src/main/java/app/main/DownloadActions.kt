/*
 * Packages one of three user actions as a no-argument function: starting a download through
 * DownloadService, opening the fullscreen player on a remote URL, or opening it on a downloaded
 * file. Each constructor fixes kind and stores its arguments into the untyped file and context
 * slots. invoke casts those slots back using the same pairing, so a constructor and its branch
 * must change together. The constructors differ only in the order of their parameter types.
 */
package app.main

import app.analytics.AnalyticsHelper
import android.content.Intent
import android.widget.Toast
import com.valbelix.app.DownloadsActivity
import com.valbelix.app.FullscreenVideoActivity
import com.valbelix.app.MainActivity
import com.valbelix.app.service.DownloadService
import androidx.core.content.ContextCompat
import com.google.firebase.analytics.ktx.ParametersBuilder
import java.io.File
import com.valbelix.app.R

class DownloadActions : () -> Unit {
    /**
     * Set to 0, 1 or 2, only by the constructors, and it selects the branch in invoke.
     */
    private val kind: Int
    /**
     * Holds the MainActivity for kinds 0 and 1, and the downloaded File for kind 2.
     */
    private val file: Any?
    private val code: String
    /**
     * Holds the download URL string for kind 0, the file code string for kind 1 and the
     * DownloadsActivity for kind 2.
     */
    private val context: Any?

    constructor(fileCode: String, downloadUrl: String, activity: MainActivity) {
        kind = 0
        this.file = activity
        this.code = fileCode
        this.context = downloadUrl
    }

    constructor(activity: MainActivity, videoUrl: String, fileCode: String) {
        kind = 1
        this.file = activity
        this.code = videoUrl
        this.context = fileCode
    }

    constructor(context: DownloadsActivity, file: File, code: String) {
        kind = 2
        this.file = file
        this.code = code
        this.context = context
    }

    override fun invoke() {
        when (kind) {
            0 -> {
                val fileCode = code
                val url = context as String
                val activity = file as MainActivity
                val params = mapOf("file_code" to fileCode, "download_url" to url)
                val analytics = AnalyticsHelper.firebaseAnalytics
                // Analytics is optional: with no Firebase instance the event is skipped, but the
                // download still starts.
                if (analytics != null) {
                    val builder = ParametersBuilder()
                    for ((key, value) in params) {
                        builder.param(key, value)
                    }
                    analytics.logEvent("download_started", builder.bundle)
                }
                val intent = Intent(activity, DownloadService::class.java).apply {
                    putExtra("video_url", url)
                    // The file_code extra is the code of the stored link (or the stored code itself).
                    putExtra("file_code", activity.drararenExtractor.extractVideoId(fileCode) ?: fileCode)
                    // The thumbnail is whatever activity.resultUrl holds at the moment invoke
                    // runs, not when the action was built.
                    putExtra("thumbnail_url", activity.resultUrl)
                }
                // From API 26 this starts a foreground service; older versions call startService.
                ContextCompat.startForegroundService(activity, intent)
                Toast.makeText(activity, activity.getString(R.string.download_started), Toast.LENGTH_SHORT).show()
                return
            }
            1 -> {
                val activity = file as MainActivity
                val videoUrl = code
                val fileCode = context as String
                val playerIntent = Intent(activity, FullscreenVideoActivity::class.java).apply {
                    putExtra("extra_video_url", videoUrl)
                    putExtra("extra_file_code", fileCode)
                    putExtra("extra_base_url", activity.baseUrl)
                }
                activity.startActivity(playerIntent)
            }
            else -> {
                // Reached for kind 2: the player gets a local file path and no base URL, unlike
                // kind 1.
                val activity = context as DownloadsActivity
                val file = this.file as File
                val fileCode = code
                val playerIntent = Intent(activity, FullscreenVideoActivity::class.java).apply {
                    putExtra("extra_file_path", file.absolutePath)
                    putExtra("extra_file_code", fileCode)
                }
                activity.startActivity(playerIntent)
            }
        }
    }
}
