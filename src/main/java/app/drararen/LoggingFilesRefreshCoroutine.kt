/*
 * Reloads the current folder listing through fetchFiles on the IO dispatcher. It rebuilds
 * fileItems with the non-excluded folders first, followed by the video files in name order. It
 * then notifies the adapter, saves the cache and marks the folder as loaded in prefs. Failures are
 * logged or shown as an error, and isLoading is cleared in every case.
 */
package app.drararen

import android.content.SharedPreferences
import android.util.Log
import app.model.FileItem
import app.model.FolderItem
import com.valbelix.app.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DrararenFilesFragment.loggingFilesRefresh(prefs: SharedPreferences, login: String, key: String) {
    try {
        val response = withContext(Dispatchers.IO) { fetchFiles(login, key) }
        if (response.success && response.data != null) {
            val fileData = response.data
            // The list is cleared only after a successful response, so a failure leaves fileItems
            // as it was.
            fileItems.clear()

            fileData.folders.filter { folder ->
                !excludedFolderNames.contains(folder.name)
            }.forEach { folder ->
                fileItems.add(FolderItem(folder))
                // Only folders that are shown get an id-to-name entry, so excluded folders are
                // never recorded.
                folderNames[folder.id] = folder.name
            }

            fileData.files
                .filter { it.isVideo }
                .sortedBy { it.name.lowercase() }
                .forEach { file ->
                    fileItems.add(FileItem(file))
                }

            drararenFilesAdapter.notifyDataSetChanged()

            saveCache(fileItems)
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
        Log.e("DrararenFilesFragment", "Error refreshing files: ${e.message}", e)
        showError(getString(R.string.error_loading_files, e.message))
    } finally {
        // Runs after success, failure or an exception, so the flag never stays set after this
        // call.
        isLoading = false
    }
}
