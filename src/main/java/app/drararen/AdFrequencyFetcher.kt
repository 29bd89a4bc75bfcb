/*
 * Fetches the ad frequency from a backend endpoint with the fragment's HTTP client, blocking the
 * calling thread, and returns null on any failure.
 */
package app.drararen

import android.util.Log
import okhttp3.Request
import org.json.JSONObject

internal class AdFrequencyFetcher(private val fragment: DrararenFilesFragment) {
    suspend fun fetch(): Int? {
        return try {
            val request = Request.Builder().url("https://backend.example/api/drararen/api.php")
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                .build()
            val response = fragment.httpClient.newCall(request).execute()
            val body = response.body?.string() ?: ""
            // The body is read into a string first, so the response can be closed before the
            // status check and JSON parsing.
            response.close()
            if (response.isSuccessful) {
                val json = JSONObject(body)
                if (json.optString("status", "") == "success") {
                    val data = json.optJSONObject("data")
                    // Only a success status with a data object yields a number; a missing
                    // ad_frequency key gives 3.
                    if (data != null) return data.optInt("ad_frequency", 3)
                }
            }
            null
        } catch (e: Exception) {
            Log.e("DrararenFilesFragment", "Error loading ad frequency from backend: ${e.message}", e)
            null
        }
    }
}
