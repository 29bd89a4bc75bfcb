package com.valbelix.app.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Environment
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.valbelix.app.DownloadsActivity
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.TimeUnit

/** Job 10: the service downloads the intent's video_url with broadcasts, and cancels by file code. */
@RunWith(RobolectricTestRunner::class)
class DownloadServiceTest {
    private val server = MockWebServer()
    private val app = RuntimeEnvironment.getApplication()
    private val received = mutableListOf<Intent>()

    init {
        val filter = IntentFilter()
        listOf("PROGRESS", "COMPLETE", "FAILED", "CANCELLED").forEach { filter.addAction("com.valbelix.app.DOWNLOAD_$it") }
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) { received.add(intent) }
        }, filter)
    }

    @After
    fun stop() = server.shutdown()

    private fun downloadIntent(code: String) = Intent(app, DownloadService::class.java)
        .putExtra("video_url", server.url("/$code.mp4").toString())
        .putExtra("file_code", code)
        .putExtra("thumbnail_url", "https://drararen.com/thumb/$code.jpg")

    private fun awaitBroadcast(action: String): Intent {
        val deadline = System.currentTimeMillis() + 10000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            received.firstOrNull { it.action == "com.valbelix.app.$action" }?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no $action broadcast")
    }

    private fun awaitStopped(service: DownloadService) {
        val deadline = System.currentTimeMillis() + 5000
        while (!shadowOf(service).isStoppedBySelf && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun downloadsIntoDrararenFolderWithProgressAndComplete() {
        val bytes = ByteArray(100_000) { it.toByte() }
        server.enqueue(MockResponse().setBody(Buffer().write(bytes)))
        val service = Robolectric.buildService(DownloadService::class.java, downloadIntent("abc123")).create().startCommand(0, 1).get()

        val progress = awaitBroadcast("DOWNLOAD_PROGRESS")
        assertEquals("abc123", progress.getStringExtra("file_code"))
        assertEquals(100_000L, progress.getLongExtra("total_bytes", 0))
        val complete = awaitBroadcast("DOWNLOAD_COMPLETE")
        assertEquals(100_000L, complete.getLongExtra("total_bytes", 0))
        assertEquals("https://drararen.com/thumb/abc123.jpg", complete.getStringExtra("thumbnail_url"))
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "DrararenDownloaderPro/abc123.mp4")
        assertArrayEquals(bytes, file.readBytes())
        awaitStopped(service)
    }

    @Test
    fun cancelByFileCodeRemovesPartialFile() {
        server.enqueue(MockResponse().setBody(Buffer().write(ByteArray(400_000))).throttleBody(16_384, 100, TimeUnit.MILLISECONDS))
        val controller = Robolectric.buildService(DownloadService::class.java, downloadIntent("slow42")).create().startCommand(0, 1)
        awaitBroadcast("DOWNLOAD_PROGRESS")
        // The foreground notification opens the downloads screen.
        val notification = shadowOf(controller.get()).lastForegroundNotification
        assertEquals(DownloadsActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component?.className)

        val cancel = Intent(app, DownloadService::class.java).setAction("com.valbelix.app.CANCEL_DOWNLOAD").putExtra("file_code", "slow42")
        controller.withIntent(cancel).startCommand(0, 2)
        assertEquals("slow42", awaitBroadcast("DOWNLOAD_CANCELLED").getStringExtra("file_code"))
        assertFalse(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "DrararenDownloaderPro/slow42.mp4").exists())
        assertTrue(received.none { it.action == "com.valbelix.app.DOWNLOAD_COMPLETE" })
        awaitStopped(controller.get())
    }
}
