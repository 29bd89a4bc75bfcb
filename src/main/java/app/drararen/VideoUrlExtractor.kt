/*
 * Runs one extraction attempt for a file on behalf of DrararenFilesFragment: it calls
 * fragment.extractLink on the IO dispatcher, then continues on the caller's dispatcher. A
 * non-empty URL is handed to VideoUrlOpenCallback, through adManager.checkAndRun when an activity
 * exists. A failed result, a null or empty URL, or a thrown exception each post
 * RetryExtractRunnable to fragment.mainHandler after retryDelayMs, so onDestroyView's queue
 * clearing also cancels pending retries.
 */
package app.drararen

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class VideoUrlExtractor(
        private val fragment: DrararenFilesFragment,
        private val fileId: String,
        private val pageUrl: String
) {
    /**
     * The attachment check is repeated after the IO call because the fragment can detach while
     * extractLink runs.
     */
    suspend fun extract() {
        if (!fragment.isAdded || fragment.isDetached) return
        try {
            // extractLink returns a Result; its failure is handled in the else branch, while an
            // exception thrown out of it reaches the catch.
            val result = withContext(Dispatchers.IO) {
                fragment.extractLink(fileId, pageUrl)
            }

            if (!fragment.isAdded || fragment.isDetached) return
            val handler = fragment.mainHandler
            val retryDelay = fragment.retryDelayMs

            if (result.isSuccess) {
                val directUrl = result.getOrNull()
                if (directUrl != null && directUrl.isNotEmpty()) {
                    val callback = VideoUrlOpenCallback(fragment, directUrl, fileId, pageUrl)
                    val activity = fragment.activity
                    // Without an activity the callback runs directly instead of going through
                    // the adManager ad gate.
                    if (activity != null) {
                        fragment.adManager.checkAndRun(activity, callback)
                    } else {
                        callback.invoke()
                    }
                } else {
                    // A success with a null or empty URL is retried like a failure or a thrown
                    // exception.
                    if (fragment.isAdded && !fragment.isDetached) {
                        handler.postDelayed(
                                RetryExtractRunnable(fragment, fileId, pageUrl),
                                retryDelay
                        )
                    }
                }
            } else {
                // extractAttempts was already raised by retryExtract before this run, so the first
                // run logs "attempt 1/5".
                val error = result.exceptionOrNull()
                val attempt = fragment.extractAttempts
                val max = fragment.maxAttempts
                Log.e(
                        "DrararenFilesFragment",
                        "Error extracting video URL (attempt $attempt/$max): ${error?.message}",
                        error
                )
                if (fragment.isAdded && !fragment.isDetached) {
                    handler.postDelayed(
                            RetryExtractRunnable(fragment, fileId, pageUrl),
                            retryDelay
                    )
                }
            }
        } catch (e: Exception) {
            val attempt = fragment.extractAttempts
            val max = fragment.maxAttempts
            Log.e("DrararenFilesFragment", "Error extracting video URL (attempt $attempt/$max)", e)
            if (fragment.isAdded && !fragment.isDetached) {
                val handler = fragment.mainHandler
                handler.postDelayed(
                        RetryExtractRunnable(fragment, fileId, pageUrl),
                        fragment.retryDelayMs
                )
            }
        }
    }
}
