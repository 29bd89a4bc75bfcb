package com.valbelix.app

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Job 13: opened by the ad gate with no ad video, the interstitial closes and runs the action once. */
@RunWith(RobolectricTestRunner::class)
class CustomInterstitialActivityTest {

    @Test
    fun runsPendingActionOnce() {
        var runs = 0
        CustomInterstitialActivity.pendingCallback = { runs++ }
        val controller = Robolectric.buildActivity(CustomInterstitialActivity::class.java).setup()
        controller.get().onBackPressed()
        controller.destroy()
        assertTrue(controller.get().isFinishing)
        assertEquals(1, runs)

        // Recreated while its ad shows (a rotation), the new screen still runs the action on close.
        CustomInterstitialActivity.pendingCallback = { runs++ }
        val intent = Intent().putExtra("video_url", "https://drararen.com/dl/k3m9x2p7q4aa.mp4")
        val showing = Robolectric.buildActivity(CustomInterstitialActivity::class.java, intent).setup().recreate()
        showing.get().binding.btnCloseAd.performClick()
        assertEquals(2, runs)
    }
}
