// Stand-in for Firebase Analytics' ParametersBuilder (not served here): collects event
// parameters into the Bundle handed to FirebaseAnalytics.logEvent.
package com.google.firebase.analytics.ktx

import android.os.Bundle

class ParametersBuilder {
    val bundle = Bundle()

    fun param(key: String, value: String) = bundle.putString(key, value)

    fun param(key: String, value: Long) = bundle.putLong(key, value)

    fun param(key: String, value: Double) = bundle.putDouble(key, value)
}
