/*
 * Serves as the row callbacks of the remote file list. Action 0 streams a file, 1 downloads it, 2
 * copies its link, and any other code opens a folder. Streaming and downloading reset the
 * fragment's attempt counter before calling its retry method. Opening a folder pushes the current
 * folder onto folderStack, then shows cached items or starts a fetch.
 */
package app.drararen

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.Log
import android.widget.Toast
import app.api.FolderInfo
import app.model.DrararenFile
import com.valbelix.app.R

internal class DrararenFileActions(private val action: Int, private val fragment: DrararenFilesFragment) :
    (Any?) -> Unit {
    override fun `invoke`(obj: Any?) {
        when (action) {
            0 -> {
                val fileItem = obj as DrararenFile
                try {
                    val linkId = fileItem.linkId
                    if (linkId != null && linkId.isNotEmpty()) {
                        var baseUrl = "https://drararen.com"
                        val link = fileItem.link
                        if (link != null) {
                            baseUrl = link.substringBefore("/v/")
                        }
                        // The counter is reset for each new user request, so earlier retries don't
                        // count against this one.
                        fragment.extractAttempts = 0
                        Toast.makeText(fragment.requireContext(), fragment.getString(R.string.getting_video_link), Toast.LENGTH_SHORT).show()
                        fragment.retryExtract(linkId, baseUrl)
                    } else {
                        Toast.makeText(fragment.requireContext(), fragment.getString(R.string.no_link_id_stream), Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    Toast.makeText(fragment.requireContext(), fragment.getString(R.string.error_opening_video, e.message ?: "Unknown error"), Toast.LENGTH_SHORT).show()
                }
            }
            1 -> {
                val fileItem = obj as DrararenFile
                try {
                    val linkId = fileItem.linkId
                    if (linkId != null && linkId.isNotEmpty()) {
                        // Reset for the same reason before retryDownload starts its attempts.
                        fragment.downloadAttempts = 0
                        Toast.makeText(fragment.requireContext(), fragment.getString(R.string.preparing_download), Toast.LENGTH_SHORT).show()
                        fragment.retryDownload(fileItem, linkId)
                    } else {
                        Toast.makeText(fragment.requireContext(), fragment.getString(R.string.no_link_id_download), Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    Toast.makeText(fragment.requireContext(), fragment.getString(R.string.error_starting_download, e.message ?: "Unknown error"), Toast.LENGTH_SHORT).show()
                }
            }
            2 -> {
                val fileItem = obj as DrararenFile
                try {
                    // A stored link is copied as is. Otherwise one is built from linkId, and with
                    // neither value a toast is shown instead.
                    val url = fileItem.link ?: run {
                        val linkId = fileItem.linkId
                        if (linkId != null) "https://drararen.com/v/$linkId" else {
                            Toast.makeText(fragment.requireContext(), fragment.getString(R.string.no_link_to_copy), Toast.LENGTH_SHORT).show()
                            // A non-local return from invoke, allowed because run is inline;
                            // nothing is copied to the clipboard.
                            return
                        }
                    }
                    val clipboard = fragment.requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText(fragment.getString(R.string.video_link), url))
                    Toast.makeText(fragment.requireContext(), fragment.getString(R.string.file_link_copied), Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    Log.e("DrararenFilesFragment", "Error copying link: ${e.message}", e)
                    Toast.makeText(
                        fragment.requireContext(),
                        fragment.getString(R.string.error_copying_link, e.message ?: "Unknown error"),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
            else -> {
                val folderInfo = obj as FolderInfo
                // An empty id marks the root and isn't pushed, so the stack only receives non-root
                // folder ids.
                if (fragment.currentFolderId.isNotEmpty()) {
                    fragment.folderStack.add(fragment.currentFolderId)
                }
                val folderId = folderInfo.id
                fragment.folderNames[folderId] = folderInfo.name
                // currentFolderId is set before updateToolbar and loadCache run.
                fragment.currentFolderId = folderId
                fragment.updateToolbar()
                val list = fragment.fileItems
                // Cleared before the cache lookup, so a miss leaves the list empty while
                // startFetch runs.
                list.clear()
                val cached = fragment.loadCache()
                if (cached == null || cached.isEmpty()) {
                    fragment.startFetch()
                } else {
                    list.addAll(cached)
                    fragment.drararenFilesAdapter.notifyDataSetChanged()
                    fragment.showList()
                    if (list.isEmpty()) fragment.showEmpty() else fragment.showContent()
                }
            }
        }
    }
}
