package app.analytics

import android.content.Context
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.ParametersBuilder

/**
 * The app's one way into Firebase Analytics. Until initialize has run, firebaseAnalytics is null and
 * every event is dropped.
 */
object AnalyticsHelper {
    var firebaseAnalytics: FirebaseAnalytics? = null

    fun initialize(context: Context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context)
    }

    /** Every parameter value is sent as its string form, so a null value is logged as "null". */
    fun logEvent(name: String, params: Map<String, Any?>?) {
        val builder = ParametersBuilder()
        params?.forEach { (key, value) -> builder.param(key, value.toString()) }
        firebaseAnalytics?.logEvent(name, builder.bundle)
    }

    fun logScreenView(screenName: String) = logEvent("screen_view", mapOf("screen_name" to screenName))

    fun logAction(action: String, screen: String) = logEvent("user_action", mapOf("action" to action, "screen" to screen))

    fun recordResolution(url: String, success: Boolean) = logEvent("url_resolution", mapOf("url" to url, "success" to success))

    fun trackError(type: String, message: String?) = logEvent("app_error", mapOf("error_type" to type, "error_message" to message))
}
