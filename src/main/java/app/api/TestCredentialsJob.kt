/*
 * Checks a login and API key by requesting the account information endpoint on the IO dispatcher,
 * and on acceptance maps the result into an AccountInfo. Unlike the other calls, it parses any
 * non-empty body whatever the HTTP code, so a JSON error reply sent with a failing code still
 * yields the server's own status and msg. An empty body and unparseable JSON each return early,
 * keeping the HTTP code as status. Any other exception is logged and returned as a failure.
 */
package app.api

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject

/**
 * Checks the login and API key against the `account/info` endpoint and returns the
 * account details on success.
 */
internal suspend fun ApiService.testCredentials(
        login: String,
        apiKey: String
): ApiResponse<AccountInfo> {
    return withContext(Dispatchers.IO) {
        try {
            val urlBuilder =
                    HttpUrl.Builder()
                            .scheme("https")
                            .host("api.drararen.com")
                            .addPathSegment("account")
                            .addPathSegment("info")
                            .addQueryParameter("login", login)
                            .addQueryParameter("key", apiKey)

            // The log line masks both query values and prints only scheme, host and path.
            val httpUrl = urlBuilder.build()
            Log.d(
                    "DrararenApiService",
                    "Testing API credentials with URL: ${httpUrl.scheme}://${httpUrl.host}${httpUrl.encodedPath}?login=***&key=***"
            )

            val request = Request.Builder().url(httpUrl)
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                .get()
                .build()

            val response = client.newCall(request).execute()
            val responseBody = response.body?.string()

            Log.d("DrararenApiService", "API test response code: ${response.code}")
            Log.d("DrararenApiService", "API test response body: $responseBody")

            // Only an empty body is rejected here; response.isSuccessful is never checked.
            if (responseBody.isNullOrEmpty()) {
                Log.e("DrararenApiService", "Empty response body, HTTP code: ${response.code}")
                return@withContext ApiResponse(
                        errorMessage = "Empty response from server (HTTP ${response.code})",
                        status = response.code
                )
            }

            // try is used as an expression: parsing yields the object, and the catch leaves the
            // whole block through return@withContext, so jsonResponse is always assigned
            // afterwards.
            val jsonResponse = try {
                JSONObject(responseBody)
            } catch (e: JSONException) {
                Log.e("DrararenApiService", "Error parsing JSON response: ${e.message}", e)
                return@withContext ApiResponse(
                        errorMessage = "Invalid JSON response: ${e.message}",
                        status = response.code
                )
            }

            val status = jsonResponse.optInt("status", 0)
            val msg = jsonResponse.optString("msg", "")

            Log.d("DrararenApiService", "API test status: $status, msg: $msg")

            // Both conditions must hold; status 200 with any msg other than "OK" takes the failure
            // branch.
            if (status == 200 && msg == "OK") {
                val result = jsonResponse.optJSONObject("result")
                if (result != null) {
                    // Missing fields become empty strings, and signup_at is kept as the raw string
                    // without any parsing.
                    val accountInfo =
                            AccountInfo(
                                    apiId = result.optString("apiid", ""),
                                    email = result.optString("email", ""),
                                    signupAt = result.optString("signup_at", "")
                            )
                    Log.d(
                            "DrararenApiService",
                            "API credentials are valid - Email: ${accountInfo.email}, Signup: ${accountInfo.signupAt}"
                    )
                    ApiResponse(
                            status = status,
                            data = accountInfo,
                            errorMessage = msg,
                            isSuccess = true
                    )
                } else {
                    Log.w("DrararenApiService", "API returned OK but no result object")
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
                        "API test failed: status=$status, msg=$msg"
                )
                // ifEmpty swaps a blank msg for a message that names the status; for example,
                // status 403 with no msg gives "API credentials are invalid (status: 403)".
                ApiResponse(
                        status = status,
                        data = null,
                        errorMessage = msg.ifEmpty { "API credentials are invalid (status: $status)" },
                        isSuccess = false
                )
            }
        } catch (e: Exception) {
            // Catches connection and timeout failures, with the exception message prefixed by
            // "Error: ".
            Log.e("DrararenApiService", "Error testing API credentials: ${e.message}", e)
            ApiResponse(errorMessage = "Error: ${e.message}")
        }
    }
}
