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
    passAdGate()
    return app.nextStartedActivity
}

/** When the ad gate has just started the interstitial, takes it and runs the action it holds. */
fun passAdGate() {
    val app = shadowOf(RuntimeEnvironment.getApplication())
    if (app.peekNextStartedActivity()?.component?.className != CustomInterstitialActivity::class.java.name) return
    app.nextStartedActivity
    CustomInterstitialActivity.pendingCallback!!.invoke()
}
