/*
 * Exercises MainActivity end to end under Robolectric against a server that answers the test
 * links. The tests cover processing a link, incoming share and view intents, watching with
 * retries, starting downloads, remote upload and the screen's controls. The work runs off the main
 * thread, so each check first waits on view state, such as the progress bar or a button's enabled
 * flag, through waitFor or a polling loop. process is the shared step that types a link, clicks
 * process and waits for the bar to hide.
 */
package com.valbelix.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import app.main.LinkResolver
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Jobs 1-6 of the main screen, against the stand-in server (build/with-standin.sh). */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val link = "https://drararen.com/v/k3m9x2p7q4aa"
    private val app = RuntimeEnvironment.getApplication()

    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    private fun process(activity: MainActivity, url: String) {
        activity.binding.urlInput.setText(url)
        activity.binding.processButton.performClick()
        // The progress bar going away marks the end of processing, whether it succeeded or failed.
        waitFor { activity.binding.progressBar.visibility != View.VISIBLE }
    }

    @Test
    fun launchAsksPermissionsOnceAndLoadsSettings() {
        val activity = launch()
        // The first launch requests a permission. The second launch at the end requests none, so
        // the request is remembered across activity instances.
        assertTrue(shadowOf(activity).lastRequestedPermission != null)
        waitFor { activity.moreAppsConfig.apps.isNotEmpty() }
        // adFrequency becomes 3 only once the loaded settings have been applied.
        assertEquals(3, activity.moreAppsConfig.adFrequency)
        // The about item appears only after the menu is built from the loaded settings.
        waitFor { activity.binding.toolbar.menu.findItem(R.id.action_about) != null }
        val titles = (0 until activity.binding.toolbar.menu.size()).map { activity.binding.toolbar.menu.getItem(it).title }
        assertTrue(titles.contains("Example Notes"))
        assertEquals(null, shadowOf(launch()).lastRequestedPermission)
    }

    @Test
    fun processShowsResultCardAndRemembersCode() {
        val activity = launch()
        activity.binding.processButton.performClick()
        // With an empty input, the click only shows a toast.
        assertEquals(app.getString(R.string.enter_url_first), ShadowToast.getTextOfLatestToast())
        process(activity, link)
        assertEquals(View.VISIBLE, activity.binding.resultCard.visibility)
        assertEquals("Sunset Over The Bay", activity.binding.resultTitle.text.toString())
        // currentVideoUrl holds the bare code from the end of the link, and resultUrl holds the
        // thumbnail.
        assertEquals("k3m9x2p7q4aa", activity.currentVideoUrl)
        assertEquals("https://drararen.com/thumb/k3m9x2p7q4aa.png", activity.resultUrl)
        // The button is enabled again once processing ends.
        assertTrue(activity.binding.processButton.isEnabled)

        process(activity, "https://drararen.com/v/nosuchcode000")
        assertEquals(View.GONE, activity.binding.resultCard.visibility)
        // An unknown code hides the result card and shows a toast carrying the HTTP status.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("HTTP 404"))
    }

    @Test
    fun incomingLinksAreProcessed() {
        val shared = launch(Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "watch this $link please"))
        // Only the link is taken from the shared text, without the surrounding words.
        assertEquals(link, shared.binding.urlInput.text.toString())
        waitFor { shared.binding.resultCard.visibility == View.VISIBLE }

        // The redirect host cannot be reached: the toast shows and the original link is processed.
        val api = "https://api.example/r?server=4&id=1"
        val viewed = launch(Intent(Intent.ACTION_VIEW, Uri.parse(api)))
        // Both conditions are required, so the wait outlasts the attempted redirect as well as the
        // processing that follows it.
        waitFor { viewed.binding.processButton.isEnabled && viewed.binding.progressBar.visibility == View.GONE }
        assertEquals(api, viewed.binding.urlInput.text.toString())
        // At least two toasts: one for the unreachable host and one from processing the original
        // link.
        assertTrue(ShadowToast.shownToastCount() >= 2)
    }

    @Test
    fun watchPlaysExtractedUrlAndGivesUpAfterRetries() {
        val activity = launch()
        activity.binding.urlInput.setText(link)
        activity.binding.previewButton.performClick()
        waitFor { activity.binding.previewButton.isEnabled }
        val player = nextStartedPastAdGate()
        assertEquals(FullscreenVideoActivity::class.java.name, player.component?.className)
        assertEquals("https://drararen.com/dl/k3m9x2p7q4aa.mp4", player.getStringExtra("extra_video_url"))

        // A failed watch retries the watch (not a download) until maxRetries, then gives up.
        activity.binding.urlInput.setText("https://drararen.com/v/nosuchcode000")
        activity.binding.previewButton.performClick()
        // Waits up to 30 s. Each turn advances the main looper by 500 ms so that any retry delays
        // run out.
        val deadline = System.currentTimeMillis() + 30000
        while (!activity.binding.previewButton.isEnabled && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        }
        // Only the page retry counter reaches maxRetries, and no download service is started,
        // which shows that a failed watch never falls back to downloading.
        assertEquals(activity.maxRetries, activity.pageRetryCount)
        assertEquals(0, activity.linkRetryCount)
        assertEquals(app.getString(R.string.cannot_get_download_link), ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(app).nextStartedService)
    }

    /** Clicks download and returns the started service, running the action the ad gate may hold. */
    private fun download(activity: MainActivity): Intent {
        activity.binding.downloadButton.performClick()
        // Waits until the download button is enabled again, then lets the ad gate run any action
        // it holds.
        waitFor { activity.binding.downloadButton.isEnabled }
        passAdGate()
        return shadowOf(app).nextStartedService
    }

    @Test
    fun downloadStartsServiceWithFileCodeAndThumbnail() {
        val activity = launch()
        // A link downloaded without processing it first still gives the service its file code.
        activity.binding.urlInput.setText(link)
        // Downloading without processing the link first still passes the code taken from the link.
        assertEquals("k3m9x2p7q4aa", download(activity).getStringExtra("file_code"))

        process(activity, link)
        val service = download(activity)
        // After processing, the service also receives the resolved video URL and the thumbnail.
        assertEquals("https://drararen.com/dl/k3m9x2p7q4aa.mp4", service.getStringExtra("video_url"))
        assertEquals("k3m9x2p7q4aa", service.getStringExtra("file_code"))
        assertEquals("https://drararen.com/thumb/k3m9x2p7q4aa.png", service.getStringExtra("thumbnail_url"))
    }

    @Test
    fun getVideoLinkResolvesWithoutHoldingItsConnection() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse())
            // The first response is an empty 200 and the second carries a body. The assertion
            // below shows that the same URL comes back.
            server.enqueue(MockResponse().setBody("video bytes"))
            val resolver = LinkResolver()
            val url = server.url("/get_video?id=x").toString()
            assertEquals(url, resolver.requestFinalUrl(url))
            val pool = resolver.httpClient.connectionPool
            // All pooled connections are idle, which means the resolver closed its response
            // instead of keeping the connection busy.
            assertEquals(pool.connectionCount(), pool.idleConnectionCount())
        }
    }

    @Test
    fun remoteUploadOnlyWithValidatedCredentials() {
        val activity = launch()
        process(activity, link)
        // Without saved credentials the remote upload button stays hidden.
        assertEquals(View.GONE, activity.binding.remoteUploadButton.visibility)

        app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putString("drararen_api_login", "demo").putString("drararen_api_key", "demo-key")
            .putBoolean("drararen_api_validated", true).apply()
        // Processing again makes the activity reread the credentials written above and show the
        // button.
        process(activity, link)
        assertEquals(View.VISIBLE, activity.binding.remoteUploadButton.visibility)
        activity.binding.remoteUploadButton.performClick()
        waitFor { activity.binding.remoteUploadButton.isEnabled }
        assertEquals(app.getString(R.string.remote_upload_success), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun screenControls() {
        val activity = launch()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("l", link))
        activity.binding.pasteButton.performClick()
        assertEquals(link, activity.binding.urlInput.text.toString())
        // The end icon shows while there is text, and clicking it both clears the input and hides
        // the icon.
        assertTrue(activity.binding.urlInputLayout.isEndIconVisible)
        activity.binding.urlInputLayout.findViewById<View>(com.google.android.material.R.id.text_input_end_icon).performClick()
        assertEquals("", activity.binding.urlInput.text.toString())
        assertFalse(activity.binding.urlInputLayout.isEndIconVisible)

        activity.binding.helpIcon.performClick()
        assertTrue((ShadowDialog.getLatestDialog() as AlertDialog).isShowing)
        activity.binding.shareIcon.performClick()
        // Share opens a chooser rather than a specific app.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).nextStartedActivity.action)
        activity.binding.openButton.performClick()
        assertEquals(MyFilesActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        (0 until activity.binding.toolbar.childCount).map { activity.binding.toolbar.getChildAt(it) }
            .first { it is android.widget.ImageButton }.performClick()
        // The first ImageButton in the toolbar opens Settings.
        assertEquals(SettingsActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        shadowOf(activity).clickMenuItem(R.id.action_about)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        process(activity, link)
        // The first back press only hides the result card. The second asks for confirmation, and
        // the positive button finishes the activity.
        activity.onBackPressed()
        assertEquals(View.GONE, activity.binding.resultCard.visibility)
        activity.onBackPressed()
        val exit = ShadowDialog.getLatestDialog() as AlertDialog
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }
}
