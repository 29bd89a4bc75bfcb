package app.drararen

import app.api.ApiResponse
import app.api.FileListData

/**
 * Lists the current folder through pathStack using the given credentials.
 */
internal suspend fun DrararenFilesFragment.fetchFiles(login: String, key: String): ApiResponse<FileListData> =
    pathStack.listFolder(login, key, currentFolderId)
