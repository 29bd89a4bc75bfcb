/*
 * Runs apiService.getDownloadUrl on the IO dispatcher, so the request stays off the caller's
 * thread, and returns its ApiResponse unchanged.
 */
package app.drararen

import app.api.ApiResponse
import app.api.getDownloadUrl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DrararenFilesFragment.fetchDownloadUrl(login: String, key: String, fileId: String): ApiResponse<String> =
    withContext(Dispatchers.IO) {
        apiService.getDownloadUrl(fileId, login, key)
    }
