/*
 * Turns a file identifier into a direct download URL with two GET calls on the IO dispatcher. The
 * first call trades file, login and key for a ticket and a wait time. The second trades file and
 * ticket for the URL. The ticket call must come first, and when the server returns a positive wait
 * time the coroutine suspends for that many seconds before the second call. Each step requires
 * status 200 with msg "OK"; any miss returns an unsuccessful ApiResponse, and exceptions are
 * logged and returned rather than thrown.
 */
package app.api

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.Request
import org.json.JSONObject

/**
 * Resolves a direct download URL for a file: fetches a download ticket, waits the
 * requested time, then exchanges the ticket for the URL.
 */
internal suspend fun ApiService.getDownloadUrl(
        file: String,
        login: String,
        apiKey: String
): ApiResponse<String> {
    return withContext(Dispatchers.IO) {
        try {
            // Step 1: Get download ticket
            val urlBuilder =
                    HttpUrl.Builder()
                            .scheme("https")
                            .host("api.drararen.com")
                            .addPathSegment("file")
                            .addPathSegment("dlticket")
                            .addQueryParameter("file", file)
                            .addQueryParameter("login", login)
                            .addQueryParameter("key", apiKey)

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

            // return@withContext ends the IO block early with this value; a bare return is not
            // allowed inside the non-inline withContext lambda.
            if (!response.isSuccessful || responseBody.isNullOrEmpty()) {
                return@withContext ApiResponse(
                        errorMessage = "Failed to get download ticket: ${response.code}",
                        status = response.code
                )
            }

            val jsonResponse = JSONObject(responseBody)
            val status = jsonResponse.optInt("status", 0)
            val msg = jsonResponse.optString("msg", "")

            if (status != 200 || msg != "OK") {
                return@withContext ApiResponse(
                        status = status,
                        data = null,
                        errorMessage = msg,
                        isSuccess = false
                )
            }

            // Unlike the opt calls, getJSONObject throws when result is missing, and the outer
            // catch turns that into an "Error: " response.
            val result = jsonResponse.getJSONObject("result")
            val ticket = result.optString("ticket", "")
            // wait_time is treated as seconds; if it is missing it becomes 0 and the delay is
            // skipped.
            val waitTime = result.optInt("wait_time", 0)

            // At this point status is 200 and msg is "OK", so an empty ticket is marked as a
            // failure only through isSuccess false.
            if (ticket.isEmpty()) {
                return@withContext ApiResponse(
                        status = status,
                        data = null,
                        errorMessage = msg,
                        isSuccess = false
                )
            }

            // Wait if needed
            if (waitTime > 0) {
                // delay suspends without holding the IO thread and can be cancelled. For example,
                // wait_time 30 gives 30 * 1000L = 30000 ms, and the Long literal keeps the product
                // in Long.
                delay(waitTime * 1000L)
            }

            // Step 2: Get actual download URL
            val downloadUrlBuilder =
                    HttpUrl.Builder()
                            .scheme("https")
                            .host("api.drararen.com")
                            .addPathSegment("file")
                            .addPathSegment("dl")
                            .addQueryParameter("file", file)
                            .addQueryParameter("ticket", ticket)

            // This second request carries only file and ticket; login and key are not sent again.
            val downloadRequest =
                    Request.Builder()
                            .url(downloadUrlBuilder.build())
                            .header(
                                    "User-Agent",
                                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36"
                            )
                            .get()
                            .build()

            val downloadResponse = client.newCall(downloadRequest).execute()
            val downloadResponseBody = downloadResponse.body?.string()

            if (downloadResponse.isSuccessful && !downloadResponseBody.isNullOrEmpty()) {
                val downloadJson = JSONObject(downloadResponseBody)
                val downloadStatus = downloadJson.optInt("status", 0)
                val downloadMsg = downloadJson.optString("msg", "")

                if (downloadStatus == 200 && downloadMsg == "OK") {
                    // getJSONObject throws here too if result is absent, which again leads to the
                    // outer catch.
                    val downloadResult = downloadJson.getJSONObject("result")
                    val downloadUrl = downloadResult.optString("url", "")

                    // An empty url, a bad status or an empty second body all fall through to the
                    // shared failure return below.
                    if (downloadUrl.isNotEmpty()) {
                        return@withContext ApiResponse(
                                status = downloadStatus,
                                data = downloadUrl,
                                errorMessage = downloadMsg,
                                isSuccess = true
                        )
                    }
                }
            }

            // Every second-step failure reuses the first step's status and msg, here 200 and "OK",
            // so isSuccess false is the only failure signal.
            ApiResponse(status = status, data = null, errorMessage = msg, isSuccess = false)
        } catch (e: Exception) {
            // Catches network errors, malformed JSON and missing result objects from either step
            // under one message prefix.
            Log.e("DrararenApiService", "Error getting download URL: ${e.message}", e)
            ApiResponse(errorMessage = "Error: ${e.message}")
        }
    }
}
