/*
 * Serves as the row callbacks that DownloadsFragment hands to its list adapter. Each instance
 * holds one action code, and when invoked with a row's item it opens the video player, sends a
 * cancel request to the download service, or shows a delete confirmation dialog.
 */
package app.drararen

import android.content.Intent
import androidx.appcompat.app.AlertDialog
import app.main.DeleteDialogListener
import app.model.DownloadItem
import com.valbelix.app.FullscreenVideoActivity
import com.valbelix.app.service.DownloadService
import com.valbelix.app.R

/**
 * The action code picks the behaviour for a DownloadItem row: 0 plays its file, 1 cancels its
 * running download, and any other value asks before deleting it.
 */
internal class DownloadActions(private val action: Int, private val fragment: DownloadsFragment) : (Any?) -> Unit {
    override fun `invoke`(obj: Any?) {
        when (action) {
            0 -> {
                val file = (obj as DownloadItem).file!!
                // Example: "clip.mp4" gives "clip". "clip.mkv" is left unchanged and ".mp4"
                // becomes empty, and both of these fall back to "unknown".
                val fileName = file.name.removeSuffix(".mp4").let { if (it == file.name || it.isEmpty()) null else it } ?: "unknown"
                val intent = Intent(fragment.requireContext(), FullscreenVideoActivity::class.java).apply {
                    putExtra("extra_file_path", file.absolutePath)
                    putExtra("extra_file_code", fileName)
                }
                fragment.startActivity(intent)
            }
            1 -> {
                val fileCode = (obj as DownloadItem).fileCode
                val intent = Intent(fragment.requireContext(), DownloadService::class.java).apply {
                    // Qualified with this so it sets the Intent's action, not this class's action
                    // code.
                    this.action = "com.valbelix.app.CANCEL_DOWNLOAD"
                    putExtra("file_code", fileCode)
                }
                fragment.requireContext().startService(intent)
            }
            else -> {
                val info = obj as DownloadItem
                val dialog = AlertDialog.Builder(fragment.requireContext())
                    .setTitle(fragment.getString(R.string.delete_video_title))
                    .setMessage(fragment.getString(R.string.delete_video_message, info.fileName))
                    .setPositiveButton(fragment.getString(R.string.btn_delete), DeleteDialogListener(1, fragment, info))
                    .setNegativeButton(fragment.getString(R.string.btn_cancel), null)
                    .create()
                dialog.show()
            }
        }
    }
}
