/*
 * Handles toolbar clicks for the remote file list. Action 0 steps back one folder: it pops
 * folderStack, or returns to the root id "" when the stack is empty, then fills the list from
 * cache or starts a fetch. Any other code opens the settings screen.
 */
package app.drararen

import android.content.Intent
import android.view.View
import android.widget.Toast
import com.valbelix.app.SettingsActivity
import com.valbelix.app.R

internal class FilesNavigationListener(private val action: Int, private val fragment: DrararenFilesFragment) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        when (action) {
            0 -> {
                val list = fragment.fileItems
                // Clearing first leaves the list empty while startFetch runs on a cache miss.
                list.clear()
                if (fragment.folderStack.isEmpty()) {
                    fragment.currentFolderId = ""
                    fragment.updateToolbar()
                    val cached = fragment.loadCache()
                    // Only a non-empty cache is used; a null or empty result triggers a fetch
                    // instead.
                    if (!cached.isNullOrEmpty()) {
                        list.addAll(cached)
                        fragment.drararenFilesAdapter.notifyDataSetChanged()
                        fragment.showList()
                        if (list.isEmpty()) fragment.showEmpty() else fragment.showContent()
                    } else {
                        fragment.startFetch()
                    }
                } else {
                    val prev = fragment.folderStack.removeLastOrNull() ?: ""
                    fragment.currentFolderId = prev
                    fragment.updateToolbar()
                    val cached = fragment.loadCache()
                    if (!cached.isNullOrEmpty()) {
                        list.addAll(cached)
                        fragment.drararenFilesAdapter.notifyDataSetChanged()
                        fragment.showList()
                        if (list.isEmpty()) fragment.showEmpty() else fragment.showContent()
                    } else {
                        fragment.startFetch()
                    }
                }
            }
            else -> {
                try {
                    fragment.startActivity(Intent(fragment.requireContext(), SettingsActivity::class.java))
                } catch (e: Exception) {
                    // A failure to launch settings is reported with a toast instead of
                    // propagating.
                    Toast.makeText(fragment.context, fragment.getString(R.string.error_opening_settings), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
