package com.valbelix.app

import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Lets the IO work and the main-thread posts run until [done] holds. */
fun waitFor(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 15000
    while (!done() && System.currentTimeMillis() < deadline) {
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idle()
    }
    assertTrue("timed out", done())
}

/**
 * The next started activity. The ad gate sends every ad_frequency-th action (its counter carries
 * over between tests) through the interstitial, whose pending callback then runs the action.
 */
fun nextStartedPastAdGate(): Intent {
    val app = shadowOf(RuntimeEnvironment.getApplication())
    waitFor { app.peekNextStartedActivity() != null }
    val next = app.nextStartedActivity
    if (next.component?.className != CustomInterstitialActivity::class.java.name) return next
    CustomInterstitialActivity.pendingCallback!!.invoke()
    return app.nextStartedActivity
}
