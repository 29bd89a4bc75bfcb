package app.drararen

import app.api.ListFolderJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class FolderFilesLoader(
    private val fragment: DrararenFilesFragment,
    private val folderId: String?,
    private val searchTerm: String?
) {
    /**
     * currentFolderId is read before switching threads, so the job gets the value from the time of
     * the call.
     */
    suspend fun load(): Any? {
        val apiService = fragment.apiService
        val currentFolderId = fragment.currentFolderId
        return withContext(Dispatchers.IO, ListFolderJob(apiService, folderId, searchTerm, currentFolderId))
    }
}
