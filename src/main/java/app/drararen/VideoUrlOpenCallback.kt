package app.drararen

import android.content.Intent
import com.valbelix.app.FullscreenVideoActivity

/**
 * Opens the player for the extracted direct URL. The file code and base URL go with it, so the
 * player can extract a fresh URL again.
 */
internal class VideoUrlOpenCallback(
        private val fragment: DrararenFilesFragment,
        private val directUrl: String,
        private val fileId: String,
        private val pageUrl: String
) : () -> Unit {
    override fun invoke() {
        // The ad gate may run this later, when the fragment is gone.
        if (!fragment.isAdded || fragment.isDetached) return
        val intent = Intent(fragment.requireContext(), FullscreenVideoActivity::class.java).apply {
            putExtra("extra_video_url", directUrl)
            putExtra("extra_file_code", fileId)
            putExtra("extra_base_url", pageUrl)
        }
        fragment.startActivity(intent)
    }
}
