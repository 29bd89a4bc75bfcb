/*
 * Extracts the direct video URL for playback and routes the result back to MainActivity on the UI
 * thread. A non-empty URL posts ActivityUiRunnable in mode 1 with the extracted URL first and the
 * page URL second, the reverse of the download path. An empty or null result, a failed Result and
 * a thrown exception post MainActivityTask modes 8, 9 and 10.
 */
package app.main

import app.analytics.AnalyticsHelper
import android.util.Log
import com.valbelix.app.MainActivity
import kotlinx.coroutines.CancellationException

class VideoUrlExtractCoroutine(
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
                    // Unlike the download path, a successful extraction here records no resolution
                    // event.
                    activity.runOnUiThread(ActivityUiRunnable(activity, videoUrl, url, 1))
                } else {
                    activity.runOnUiThread(MainActivityTask(activity, url, 8))
                }
            } else {
                val error = videoUrlResult.exceptionOrNull()
                Log.e("MainActivity", "Error extracting video URL (attempt ${activity.pageRetryCount}/${activity.maxRetries}): ${error?.message}", error)
                // Failure analytics are sent only once the retries are used up: with maxRetries 3,
                // a pageRetryCount of 2 only logs, while 3 also records the failed resolution and
                // the error.
                if (activity.pageRetryCount >= activity.maxRetries) {
                    AnalyticsHelper.recordResolution(url, false)
                    AnalyticsHelper.trackError("video_extraction_failed", error?.message ?: "Unknown error")
                }
                activity.runOnUiThread(MainActivityTask(activity, url, 9))
            }
        } catch (e: CancellationException) {
            // A cancelled scope (the activity is destroyed) shows and retries nothing.
            throw e
        } catch (e: Exception) {
            // A thrown exception is logged but sends no analytics, whatever the retry count.
            Log.e("MainActivity", "Error extracting video URL (attempt ${activity.pageRetryCount}/${activity.maxRetries})", e)
            activity.runOnUiThread(MainActivityTask(activity, url, 10))
        }
    }
}
