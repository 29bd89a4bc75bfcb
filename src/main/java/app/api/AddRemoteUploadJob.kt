/*
 * Asks the remote service to fetch a file from a given URL into the account, and wraps the outcome
 * in an ApiResponse. The work runs on the IO dispatcher as one GET, with the credentials and the
 * source URL sent as query parameters. The JSON reply counts as success only when status is 200,
 * msg is exactly "OK" and a result object is present; its id and folderid then become a
 * RemoteUploadResponse. Network failures and parsing failures are caught and returned as
 * unsuccessful responses instead of being thrown.
 */
package app.api

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.Request
import org.json.JSONObject

/**
 * Adds a remote upload through the Drararen `remotedl/add` endpoint.
 */
internal suspend fun ApiService.addRemoteUpload(
        login: String,
        apiKey: String,
        remoteUrl: String
): ApiResponse<RemoteUploadResponse> {
    return withContext(Dispatchers.IO) {
        try {
            // HttpUrl.Builder percent-encodes each query value, so a remoteUrl that contains its
            // own ? or & stays a single url parameter and does not split the query.
            val urlBuilder =
                    HttpUrl.Builder()
                            .scheme("https")
                            .host("api.drararen.com")
                            .addPathSegment("remotedl")
                            .addPathSegment("add")
                            .addQueryParameter("login", login)
                            .addQueryParameter("key", apiKey)
                            .addQueryParameter("url", remoteUrl)

            val url = urlBuilder.build()
            // The logged URL is rebuilt from scheme, host and path only, with all three query
            // values masked, so the login and key never reach the log.
            Log.d(
                    "DrararenApiService",
                    "Adding remote upload with URL: ${url.scheme}://${url.host}${url.encodedPath}?login=***&key=***&url=***"
            )

            val request =
                    Request.Builder()
                            .url(url)
                            .header(
                                    "User-Agent",
                                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36"
                            )
                            .get()
                            .build()

            // execute() blocks the calling thread, which is why the whole body runs inside
            // withContext(Dispatchers.IO); a connection or timeout failure throws and lands in the
            // outer catch.
            val response = client.newCall(request).execute()
            // The body can be consumed only once, so it is kept as a string that is both logged
            // and parsed.
            val responseBody = response.body?.string()

            Log.d("DrararenApiService", "Remote upload response code: ${response.code}")
            Log.d("DrararenApiService", "Remote upload response body: $responseBody")

            // A non-2xx code and an empty body share one branch, so both report "Empty response
            // from server", with the HTTP code as status.
            if (response.isSuccessful && !responseBody.isNullOrEmpty()) {
                try {
                    val jsonResponse = JSONObject(responseBody)
                    // optInt and optString fall back to 0 and "" when the keys are missing, so
                    // such a reply fails the status check instead of throwing.
                    val status = jsonResponse.optInt("status", 0)
                    val msg = jsonResponse.optString("msg", "")

                    Log.d("DrararenApiService", "Remote upload status: $status, msg: $msg")

                    if (status == 200 && msg == "OK") {
                        val result = jsonResponse.optJSONObject("result")
                        if (result != null) {
                            // A missing id or folderid becomes an empty string, so a successful
                            // result can still carry blank ids.
                            val id = result.optString("id", "")
                            val folderId = result.optString("folderid", "")

                            Log.d(
                                    "DrararenApiService",
                                    "Remote upload added successfully. ID: $id, Folder ID: $folderId"
                            )
                            // On success, errorMessage holds the server's msg, which is "OK" here.
                            ApiResponse(
                                    status = status,
                                    data = RemoteUploadResponse(id, folderId),
                                    errorMessage = msg,
                                    isSuccess = true
                            )
                        } else {
                            Log.w(
                                    "DrararenApiService",
                                    "Remote upload returned OK but no result object"
                            )
                            ApiResponse(
                                    status = status,
                                    data = null,
                                    errorMessage = "Invalid response format",
                                    isSuccess = false
                            )
                        }
                    } else {
                        Log.w(
                                "DrararenApiService",
                                "Remote upload failed with status: $status, msg: $msg"
                        )
                        ApiResponse(
                                status = status,
                                data = null,
                                errorMessage = msg,
                                isSuccess = false
                        )
                    }
                } catch (e: Exception) {
                    // A body that is not valid JSON ends up here; no status argument is passed,
                    // unlike the other failure branches.
                    Log.e(
                            "DrararenApiService",
                            "Error parsing remote upload response: ${e.message}",
                            e
                    )
                    ApiResponse(errorMessage = "Error parsing API response: ${e.message}")
                }
            } else {
                Log.e("DrararenApiService", "Empty or null response body from remote upload")
                ApiResponse(
                        status = response.code,
                        data = null,
                        errorMessage = "Empty response from server",
                        isSuccess = false
                )
            }
        } catch (e: Exception) {
            // Covers connection errors, timeouts and URL-building failures, and prefixes the
            // exception message with "Error: ".
            Log.e("DrararenApiService", "Error adding remote upload: ${e.message}", e)
            ApiResponse(errorMessage = "Error: ${e.message}")
        }
    }
}
