package app.drararen

import app.api.ApiResponse
import o2.Dispatchers
import o2.withContext

/**
 * Fetches the download URL for fileId on the IO dispatcher.
 */
internal suspend fun DrararenFilesFragment.fetchApiCredentials(login: String, key: String, fileId: String): ApiResponse<String> =
    withContext(Dispatchers.IO) {
        pathStack.getDownloadUrl(fileId, login, key)
    }
