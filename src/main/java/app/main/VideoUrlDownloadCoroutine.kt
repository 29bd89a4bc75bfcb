/*
 * Extracts the direct video URL for a download request and routes the result back to MainActivity
 * on the UI thread. A non-empty URL records a successful resolution and posts ActivityUiRunnable
 * in mode 0, with the page URL first and the extracted URL second. An empty or null result, a
 * failed Result and a thrown exception each post a MainActivityTask with its own mode (2, 3 and
 * 4).
 */
package app.main

import app.analytics.AnalyticsHelper
import android.util.Log
import com.valbelix.app.MainActivity
import kotlinx.coroutines.CancellationException

class VideoUrlDownloadCoroutine(
    private val activity: MainActivity,
    private val url: String
) {
    suspend fun run() {
        try {
            val videoUrlResult = activity.drararenExtractor.extractVideoUrl(
                url,
                activity.baseUrl
            )

            if (videoUrlResult.isSuccess) {
                val videoUrl = videoUrlResult.getOrNull()
                if (videoUrl != null && videoUrl.isNotEmpty()) {
                    // Only this success path sends analytics; the failure paths in this class log
                    // but record nothing.
                    AnalyticsHelper.recordResolution(url, true)
                    // Execute download after successful extraction
                    activity.runOnUiThread(ActivityUiRunnable(activity, url, videoUrl, 0))
                } else {
                    activity.runOnUiThread(MainActivityTask(activity, url, 2))
                }
            } else {
                val error = videoUrlResult.exceptionOrNull()
                // linkRetryCount and maxRetries are only read for the log text; nothing here
                // changes them.
                Log.e("MainActivity", "Error extracting video URL for download (attempt ${activity.linkRetryCount}/${activity.maxRetries}): ${error?.message}", error)
                activity.runOnUiThread(MainActivityTask(activity, url, 3))
            }
        } catch (e: CancellationException) {
            // A cancelled scope (the activity is destroyed) shows and retries nothing.
            throw e
        } catch (e: Exception) {
            Log.e("MainActivity", "Error extracting video URL for download (attempt ${activity.linkRetryCount}/${activity.maxRetries})", e)
            activity.runOnUiThread(MainActivityTask(activity, url, 4))
        }
    }
}
