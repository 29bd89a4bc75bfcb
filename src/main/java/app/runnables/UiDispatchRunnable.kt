/*
 * Applies the result of background work to a screen on the UI thread. kind chooses both the screen
 * type that target is cast to and the payload type. Kind 1 starts interstitial playback, 2 hands a
 * direct URL to the fullscreen player, 3 shows a remote upload result, 4 fills the main screen's
 * result card from a VideoInfo, and 5 shows a metadata error. Any other kind does nothing. A
 * target or payload of the wrong type for its kind throws ClassCastException at the cast.
 */
package app.runnables

import android.content.Context
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.media3.common.MediaItem
import app.analytics.AnalyticsHelper
import app.api.ApiResponse
import app.api.RemoteUploadResponse
import app.main.VideoInfo
import coil.Coil
import coil.request.ImageRequest
import com.valbelix.app.CustomInterstitialActivity
import com.valbelix.app.FullscreenVideoActivity
import com.valbelix.app.MainActivity
import com.google.firebase.analytics.ktx.ParametersBuilder
import com.valbelix.app.R

class UiDispatchRunnable(
    private val kind: Int,
    private val target: Any,
    private val payload: Any?
) : Runnable {
    override fun run() {
        when (kind) {
            1 -> {
                val container = target as CustomInterstitialActivity
                val finalUrl = payload as String
                container.binding.progressBarAd.visibility = View.GONE
                val mediaItem = MediaItem.fromUri(finalUrl)
                // player is nullable, so with no player each of these three calls is skipped and
                // only the spinner is hidden.
                container.player?.setMediaItem(mediaItem)
                container.player?.prepare()
                container.player?.setPlayWhenReady(true)
                return
            }
            2 -> {
                val container = target as FullscreenVideoActivity
                val directUrl = payload as String
                container.playRemoteVideo(directUrl)
                return
            }
            3 -> {
                val container = target as MainActivity
                val response = payload as ApiResponse<*>
                // The button is restored before the outcome is checked, so it comes back on both
                // success and failure.
                container.binding.remoteUploadButton.isEnabled = true
                container.binding.remoteUploadButton.setText(container.getString(R.string.add_to_drararen))
                if (response.success) {
                    val data = response.data
                    // Success needs both the success flag and non-null data; a success response
                    // with null data falls through to the failure toast below.
                    if (data != null) {
                        Toast.makeText(container, container.getString(R.string.remote_upload_success), Toast.LENGTH_LONG).show()
                        val result = data as RemoteUploadResponse
                        val params = mapOf(
                            "upload_id" to result.id,
                            "folder_id" to result.folderId
                        )
                        val analytics = AnalyticsHelper.firebaseAnalytics
                        if (analytics != null) {
                            val builder = ParametersBuilder()
                            for ((key, value) in params) {
                                builder.param(key, value)
                            }
                            analytics.logEvent("remote_upload_success", builder.bundle)
                        }
                        return
                    }
                }
                // Reached on a false success flag or on null data; the response message is
                // formatted into the failure string and also sent as the tracked error detail.
                val errorMsg = response.message
                Toast.makeText(container, container.getString(R.string.remote_upload_failed, errorMsg), Toast.LENGTH_LONG).show()
                AnalyticsHelper.trackError("remote_upload_failed", errorMsg)
                return
            }
            4 -> {
                val hostActivity = target as MainActivity
                val resultInfo = payload as VideoInfo
                hostActivity.binding.progressBar.visibility = View.GONE
                val titleText = resultInfo.title ?: "Video"
                hostActivity.binding.resultTitle.text = titleText
                val thumbnailUrl = resultInfo.thumbnailUrl
                // Null and empty URLs both skip the image load and show the gallery icon directly;
                // a URL that is loaded shows the same icon while loading and on error.
                if (!thumbnailUrl.isNullOrEmpty()) {
                    val thumbnailView = hostActivity.binding.resultThumbnail
                    val imageLoader = Coil.imageLoader(thumbnailView.context)
                    val requestBuilder = ImageRequest.Builder(thumbnailView.context)
                        .data(thumbnailUrl)
                        .target(thumbnailView)
                    requestBuilder.placeholder(android.R.drawable.ic_menu_gallery)
                    requestBuilder.error(android.R.drawable.ic_menu_gallery)
                    // enqueue returns at once; Coil loads the image in the background and sets it
                    // on the view when done.
                    imageLoader.enqueue(requestBuilder.build())
                } else {
                    hostActivity.binding.resultThumbnail.setImageResource(android.R.drawable.ic_menu_gallery)
                }
                hostActivity.binding.resultCard.visibility = View.VISIBLE
                // The upload button is shown only when the stored login and key are both non-empty
                // and the validated flag is true. Missing keys read as empty or false, and any
                // exception while reading also hides the button.
                try {
                    val prefs = hostActivity.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                    val login = prefs.getString("drararen_api_login", "") ?: ""
                    val key = prefs.getString("drararen_api_key", "") ?: ""
                    val validated = prefs.getBoolean("drararen_api_validated", false)
                    if (login.isNotEmpty() && key.isNotEmpty() && validated) {
                        hostActivity.binding.remoteUploadButton.visibility = View.VISIBLE
                    } else {
                        hostActivity.binding.remoteUploadButton.visibility = View.GONE
                    }
                } catch (e: Exception) {
                    Log.e("MainActivity", "Error checking API credentials: ${e.message}", e)
                    hostActivity.binding.remoteUploadButton.visibility = View.GONE
                }
                // The process button is re-enabled only after the card and the upload button have
                // been set up.
                hostActivity.binding.processButton.text = hostActivity.getString(R.string.get_link)
                hostActivity.binding.processButton.isEnabled = true
                return
            }
            5 -> {
                val hostActivity = target as MainActivity
                // The payload may be null; the toast then reads "Unknown error" and the log entry
                // carries no throwable.
                val error = payload as Throwable?
                hostActivity.binding.progressBar.visibility = View.GONE
                hostActivity.binding.processButton.text = hostActivity.getString(R.string.get_link)
                hostActivity.binding.processButton.isEnabled = true
                val msg = error?.message ?: "Unknown error"
                Toast.makeText(hostActivity, hostActivity.getString(R.string.error_extracting_metadata, msg), Toast.LENGTH_SHORT).show()
                Log.e("MainActivity", "Error extracting metadata", error)
                return
            }
        }
    }
}
