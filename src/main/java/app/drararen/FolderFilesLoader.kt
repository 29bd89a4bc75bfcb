/*
 * Fetches the current folder's listing with the given login and key on the IO dispatcher.
 */
package app.drararen

import app.api.listFolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class FolderFilesLoader(
    private val fragment: DrararenFilesFragment,
    private val login: String,
    private val key: String
) {
    suspend fun load(): Any? {
        val apiService = fragment.apiService
        // Read on the calling thread, so the request targets the folder that is current when load
        // starts.
        val currentFolderId = fragment.currentFolderId
        return withContext(Dispatchers.IO) { apiService.listFolder(login, key, currentFolderId) }
    }
}
