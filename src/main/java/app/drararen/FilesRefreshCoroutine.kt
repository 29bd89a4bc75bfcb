package app.drararen

import android.content.SharedPreferences
import app.model.FileItem
import app.model.FolderItem
import com.valbelix.app.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reloads the current folder listing, rebuilds the list and cache, and always clears isLoading
 * when finished, even on failure. A listing that arrives after the user moved to another folder is
 * dropped, and that folder is fetched if it has nothing to show.
 */
internal suspend fun DrararenFilesFragment.filesRefresh(prefs: SharedPreferences, login: String, key: String) {
    val folderId = currentFolderId
    try {
        // The network call runs on the IO dispatcher so the UI updates below stay on the calling
        // context.
        val response = withContext(Dispatchers.IO) { fetchFiles(login, key) }
        if (folderId != currentFolderId) return
        if (response.success && response.data != null) {
            val fileData = response.data
            // Cleared only after a successful response, so a failed refresh keeps the previous
            // items visible.
            fileItems.clear()

            fileData.folders.filter { folder ->
                !excludedFolderNames.contains(folder.name)
            }.forEach { folder ->
                fileItems.add(FolderItem(folder))
                folderNames[folder.id] = folder.name
            }

            // Only video files are listed, newest first, after all folders.
            fileData.files
                .filter { it.isVideo }
                .sortedByDescending { it.createdAt }
                .forEach { file ->
                    fileItems.add(FileItem(file))
                }

            drararenFilesAdapter.notifyDataSetChanged()

            saveCache(fileItems)
            // The loaded flag is keyed by folder id, so each folder tracks its own first load.
            prefs.edit().putBoolean("drararen_files_loaded_$currentFolderId", true).apply()

            if (fileItems.isEmpty()) {
                showEmpty()
            } else {
                showContent()
            }
        } else {
            showError(getString(R.string.failed_to_load_files, response.message))
        }
    } catch (e: Exception) {
        showError(getString(R.string.error_loading_files, e.message))
    } finally {
        isLoading = false
        if (folderId != currentFolderId && fileItems.isEmpty()) startFetch()
    }
}
