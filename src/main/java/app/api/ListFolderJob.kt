/*
 * Fetches one level of a folder's contents on the IO dispatcher and maps the JSON reply into a
 * FileListData of DrararenFile and FolderInfo entries. Login and key are always sent, while the
 * folder parameter is added only for a real id. The reply must have HTTP success, a non-empty
 * body, status 200 and msg "OK". The files and folders arrays are then read in order, and a
 * missing array yields an empty list. Failures come back as unsuccessful ApiResponse values, not
 * exceptions.
 */
package app.api

import android.util.Log
import app.model.DrararenFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.Request
import org.json.JSONObject

/**
 * Lists the files and subfolders of a folder; an empty id or "0" lists the root.
 */
internal suspend fun ApiService.listFolder(
        login: String,
        apiKey: String,
        folderId: String
): ApiResponse<FileListData> {
    return withContext(Dispatchers.IO) {
        try {
            val urlBuilder =
                    HttpUrl.Builder()
                            .scheme("https")
                            .host("api.drararen.com")
                            .addPathSegment("file")
                            .addPathSegment("listfolder")
                            .addQueryParameter("login", login)
                            .addQueryParameter("key", apiKey)

            // Both "" and "0" omit the parameter, so callers may pass either one; for "12" the
            // query gains folder=12.
            if (folderId.isNotEmpty() && folderId != "0") {
                urlBuilder.addQueryParameter("folder", folderId)
            }

            val request =
                    Request.Builder()
                            .url(urlBuilder.build())
                            .header(
                                    "User-Agent",
                                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36"
                            )
                            .get()
                            .build()

            val response = client.newCall(request).execute()
            val responseBody = response.body?.string()

            if (response.isSuccessful && !responseBody.isNullOrEmpty()) {
                val jsonResponse = JSONObject(responseBody)
                val status = jsonResponse.optInt("status", 0)
                val msg = jsonResponse.optString("msg", "")

                if (status == 200 && msg == "OK") {
                    // getJSONObject throws when result is missing, which ends in the outer catch
                    // rather than the else branch.
                    val result = jsonResponse.getJSONObject("result")
                    val filesArray = result.optJSONArray("files")
                    val foldersArray = result.optJSONArray("folders")

                    val files = mutableListOf<DrararenFile>()
                    // optJSONArray gives null for an absent or non-array value, so let is skipped
                    // and the list stays empty.
                    filesArray?.let { array ->
                        for (i in 0 until array.length()) {
                            // getJSONObject throws on an element that is not an object, and that
                            // aborts the whole listing, not just that entry.
                            val fileObj = array.getJSONObject(i)

                            // created_at may arrive as a number or as a numeric string, and any
                            // other form maps to 0. For example, 1700000000 read as Int becomes
                            // 1700000000L, "1700000000" parses to the same value, "abc" gives 0,
                            // and a fractional number falls to else and gives 0.
                            var createdAt: Long = 0
                            try {
                                createdAt =
                                        if (fileObj.has("created_at") &&
                                                        !fileObj.isNull("created_at")
                                        ) {
                                            val createdAtValue = fileObj.get("created_at")
                                            when {
                                                createdAtValue is Long -> createdAtValue
                                                createdAtValue is Int -> createdAtValue.toLong()
                                                createdAtValue is String -> {
                                                    createdAtValue.toLongOrNull() ?: 0
                                                }
                                                else -> 0
                                            }
                                        } else {
                                            0
                                        }
                            } catch (e: Exception) {
                                createdAt = 0
                            }

                            files.add(
                                    DrararenFile(
                                            name = fileObj.optString("name", ""),
                                            size = fileObj.optLong("size", 0L),
                                            link = fileObj.optString("link", null),
                                            createdAt = createdAt,
                                            downloads = fileObj.optInt("downloads", 0),
                                            linkId = fileObj.optString("linkid", null),
                                            convert = fileObj.optString("convert", null)
                                    )
                            )
                        }
                    }

                    val folders = mutableListOf<FolderInfo>()
                    foldersArray?.let { array ->
                        for (i in 0 until array.length()) {
                            val folderObj = array.getJSONObject(i)
                            // Folder entries keep only id and name, and a missing value becomes an
                            // empty string.
                            folders.add(
                                    FolderInfo(
                                            id = folderObj.optString("id", ""),
                                            name = folderObj.optString("name", "")
                                    )
                            )
                        }
                    }

                    val fileListData = FileListData(files = files, folders = folders)

                    // On success, errorMessage carries the server's msg, "OK".
                    ApiResponse(
                            status = status,
                            data = fileListData,
                            errorMessage = msg,
                            isSuccess = true
                    )
                } else {
                    ApiResponse(status = status, data = null, errorMessage = msg, isSuccess = false)
                }
            } else {
                // A non-2xx code or an empty body reports the HTTP code both as status and inside
                // the message.
                ApiResponse(
                        errorMessage = "Failed to fetch files: ${response.code}",
                        status = response.code
                )
            }
        } catch (e: Exception) {
            // Catches network failures, malformed JSON and a missing result object.
            Log.e("DrararenApiService", "Error listing folder: ${e.message}", e)
            ApiResponse(errorMessage = "Error: ${e.message}")
        }
    }
}
