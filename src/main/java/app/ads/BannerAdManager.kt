package app.ads

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.view.View
import com.valbelix.app.CustomInterstitialActivity
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Plain ad stand-in (no ad network is used). Banners stay hidden; the ad gate always ends by
 * running the action, every adFrequency-th time through CustomInterstitialActivity. It also holds
 * the settings object of the backend, which gives ad_frequency.
 */
class BannerAdManager private constructor() {
    private val httpClient = OkHttpClient()
    private var gateCount = 0

    var loaded = false

    /** Read before it is loaded, the backend's data object is fetched (blocking); null on failure. */
    var value: JSONObject? = null
        get() {
            if (!loaded) {
                field = fetchSettings()
                loaded = field != null
            }
            return field
        }
        set(settings) {
            field = settings
            loaded = settings != null
        }

    private fun fetchSettings(): JSONObject? = try {
        val request = Request.Builder().url("https://backend.example/api/drararen/api.php").build()
        httpClient.newCall(request).execute().use { response ->
            val json = JSONObject(response.body?.string() ?: "")
            if (response.isSuccessful && json.optString("status") == "success") json.optJSONObject("data") else null
        }
    } catch (e: Exception) {
        Log.e("BannerAdManager", "Error loading settings: ${e.message}", e)
        null
    }

    fun checkAndRun(activity: Activity, action: () -> Unit) {
        gateCount++
        val adFrequency = (if (loaded) value?.optInt("ad_frequency", 3) else null) ?: 3
        if (adFrequency > 0 && gateCount % adFrequency == 0) {
            CustomInterstitialActivity.pendingCallback = action
            activity.startActivity(Intent(activity, CustomInterstitialActivity::class.java))
        } else {
            action()
        }
    }

    fun loadBanner(view: View, activity: Activity) {
        view.visibility = View.GONE
    }

    companion object {
        private val instance = BannerAdManager()

        @JvmStatic
        fun getInstance(): BannerAdManager = instance
    }
}
