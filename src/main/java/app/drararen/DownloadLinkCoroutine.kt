/*
 * Resolves a download URL for a file with the API login and key stored in preferences, then opens
 * FullscreenVideoActivity with it. When a host activity exists, opening the player goes through
 * adManager.checkAndRun. A failed response or an exception is logged and schedules
 * RetryDownloadTask on mainHandler after retryDelayMs. Fragment attachment is checked before each
 * UI step because the fragment can detach while the call is suspended.
 */
package app.drararen

import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast
import app.model.DrararenFile
import com.valbelix.app.FullscreenVideoActivity
import com.valbelix.app.R

internal suspend fun DrararenFilesFragment.downloadLink(fileId: String, file: DrararenFile) {
    // An unattached fragment returns at once, since requireContext would throw.
    if (!isAdded || isDetached) return
    try {
        val ctx = requireContext()
        val prefs = ctx.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val login = prefs.getString("drararen_api_login", "") ?: ""
        val key = prefs.getString("drararen_api_key", "") ?: ""

        // A missing login or key shows a toast and returns with no request and no retry.
        if (login.isEmpty() || key.isEmpty()) {
            if (isAdded && !isDetached) Toast.makeText(ctx, getString(R.string.drararen_api_credentials_required), Toast.LENGTH_SHORT).show()
            return
        }

        val response = fetchDownloadUrl(login, key, fileId)
        // Checked again because the fragment may have detached during the suspended network call.
        if (!isAdded || isDetached) return

        if (response.success && response.data != null) {
            val downloadUrl = response.data
            val openPlayer: () -> Unit = openPlayer@{
                // The lambda is handed to adManager and may run after this function returns, so
                // attachment is checked again before startActivity.
                if (!isAdded || isDetached) return@openPlayer
                val intent = Intent(ctx, FullscreenVideoActivity::class.java).apply {
                    putExtra("extra_video_url", downloadUrl)
                    putExtra("extra_file_code", fileId)
                }
                startActivity(intent)
            }
            // Without a host activity the player is opened directly
            val activity = this.activity
            if (activity == null) {
                openPlayer()
            } else {
                adManager.checkAndRun(activity, openPlayer)
            }
        } else {
            Log.e("DrararenFilesFragment", "Error getting download URL (attempt $downloadAttempts/$maxAttempts): ${response.message}")
            // Nothing is posted once the fragment is gone, the same as in the exception path
            // below.
            if (isAdded && !isDetached) mainHandler.postDelayed(RetryDownloadTask(file, fileId), retryDelayMs)
        }
    } catch (e: Exception) {
        Log.e("DrararenFilesFragment", "Error getting download URL (attempt $downloadAttempts/$maxAttempts): ${e.message}", e)
        if (isAdded && !isDetached) mainHandler.postDelayed(RetryDownloadTask(file, fileId), retryDelayMs)
    }
}
