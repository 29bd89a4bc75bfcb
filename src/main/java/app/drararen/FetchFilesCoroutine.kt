package app.drararen

import app.api.ApiResponse
import app.api.FileListData
import app.api.listFolder

/**
 * Lists the current folder through apiService using the given credentials.
 */
internal suspend fun DrararenFilesFragment.fetchFiles(login: String, key: String): ApiResponse<FileListData> =
    apiService.listFolder(login, key, currentFolderId)
