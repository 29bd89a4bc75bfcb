/*
 * Resolves the redirect target of a URL on the IO dispatcher and reports the outcome to
 * MainActivity through a MainActivityTask posted to the UI thread. Mode 0 carries the resolved
 * URL, and mode 1 carries the original URL after a failure.
 */
package app.main

import android.util.Log
import com.valbelix.app.MainActivity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ResolveRedirectCoroutine(
    private val activity: MainActivity,
    private val url: String
) {
    suspend fun run() {
        try {
            val resolvedUrl = withContext(Dispatchers.IO) {
                activity.resolveRedirect(url)
            }

            activity.runOnUiThread(MainActivityTask(activity, resolvedUrl, 0))

        } catch (e: CancellationException) {
            // A cancelled scope (the activity is destroyed) shows and processes nothing.
            throw e
        } catch (e: Exception) {
            // CancellationException is caught first because it is itself an Exception and would
            // otherwise land in this handler.
            Log.e("MainActivity", "Error resolving redirect: ${e.message}", e)
            activity.runOnUiThread(MainActivityTask(activity, url, 1))
        }
    }
}
