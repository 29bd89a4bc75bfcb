/*
 * Picks the final URL for an interstitial video ad and hands it back to the UI thread. For links
 * on the hardcoded video host, it tries to replace the page link with a direct stream through the
 * activity's LinkResolver. It keeps the original URL when no id or stream is found. Any exception
 * instead closes the ad through finishWithCallback.
 */
package app.main

import android.util.Log
import app.runnables.UiDispatchRunnable
import com.valbelix.app.CustomInterstitialActivity

class AdPlayerTask(
    private val activity: CustomInterstitialActivity,
    private val url: String
) {
    /**
     * Must be called from a coroutine. The network lookup switches to the IO dispatcher inside
     * LinkResolver, so the caller's context can be the main thread.
     */
    suspend fun play() {
        try {
            var finalUrl = url

            // If it's a DraraRen link, resolve the direct video URL in the background
            if (finalUrl.contains("drararen.com") || finalUrl.contains("drararen.net")) {
                // A null id means the path has neither a /v/ or /e/ segment nor an alphanumeric
                // segment of at least 8 characters, so the ad plays the link as given.
                val videoId = activity.linkResolver.extractVideoId(finalUrl)
                if (videoId != null) {
                    // getOrNull turns a failed lookup into null, which leaves finalUrl as the
                    // original link.
                    val resolved = activity.linkResolver.fetchVideoUrlInBackground(videoId, "https://drararen.com").getOrNull()
                    if (resolved != null) {
                        finalUrl = resolved
                    }
                }
            }

            // Return to UI thread to play
            activity.runOnUiThread(UiDispatchRunnable(1, activity, finalUrl))
        } catch (e: Exception) {
            Log.e("CustomInterstitial", "Error playing ad: ${e.message}")
            // finishWithCallback touches the activity, so it is posted to the UI thread like the
            // success path.
            activity.runOnUiThread {
                activity.finishWithCallback()
            }
        }
    }
}
