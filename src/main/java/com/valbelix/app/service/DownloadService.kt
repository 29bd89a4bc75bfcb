/*
 * Runs downloads inside a foreground service. Each start intent becomes a coroutine on an IO scope
 * that marks its file code active, runs the download job, marks the code inactive and then checks
 * whether the service may stop. A cancel intent only changes a code's entry. The download loop in
 * the companion checks activeDownloads before every read, so that shared map is the only link
 * between the cancel path and a running download. The companion's download function reports back
 * solely through local broadcasts assembled by send.
 */
package com.valbelix.app.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.api.setDownloadInactive
import app.api.setDownloadActive
import app.api.startDownloadJob
import com.valbelix.app.DownloadsActivity
import com.valbelix.app.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

/**
 * Downloads video_url into Downloads/DrararenDownloaderPro/<file_code>.mp4 as a foreground service and
 * reports through the local DOWNLOAD_* broadcasts that DownloadReceiver reads. A file code is active
 * while activeDownloads holds true for it; CANCEL_DOWNLOAD sets it false and the running download
 * then removes its partial file. The service stops itself once nothing is active.
 */
class DownloadService : Service() {
    /**
     * Taken by stopIfIdle so that two jobs finishing together don't both run the stop check at the
     * same moment.
     */
    val mutex = Mutex()
    /**
     * Written from IO coroutines while the download loop reads it, hence a concurrent map. Checks
     * compare with true, so a code with no entry counts as inactive.
     */
    val activeDownloads: MutableMap<String, Boolean> = ConcurrentHashMap()
    /**
     * SupervisorJob keeps one failing coroutine from cancelling the others. The IO dispatcher
     * suits the blocking network and file calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Updated on every start, cancels included, before anything else runs.
     */
    private var lastStartId = 0

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Both branches return START_NOT_STICKY, so if the process is killed the system does not
     * restart the service to redeliver these intents.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        lastStartId = startId
        val fileCode = intent?.getStringExtra("file_code") ?: ""
        if (intent?.action == "com.valbelix.app.CANCEL_DOWNLOAD") {
            scope.launch {
                // An active code is only marked inactive here; its own download coroutine does the
                // stop check afterwards. A cancel for a code that isn't active goes straight to
                // the stop check, so an idle service can still stop.
                if (activeDownloads[fileCode] == true) setDownloadInactive(this@DownloadService, fileCode) else stopIfIdle()
            }
            return START_NOT_STICKY
        }
        // The ongoing notification is shown before the download coroutine is launched.
        startForeground(NOTIFICATION_ID, buildNotification())
        val url = intent?.getStringExtra("video_url") ?: ""
        val thumbUrl = intent?.getStringExtra("thumbnail_url")
        // The target path depends only on the file code. For example, code abc is written to
        // abc.mp4 in this folder, so two starts with the same code write to the same path.
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "DrararenDownloaderPro")
        scope.launch {
            setDownloadActive(this@DownloadService, fileCode)
            startDownloadJob(this@DownloadService, fileCode, url, File(dir, "$fileCode.mp4").absolutePath, thumbUrl)
            // Runs after the job returns, whatever its outcome, so the finished code no longer
            // counts as active when the stop check runs next.
            setDownloadInactive(this@DownloadService, fileCode)
            stopIfIdle()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Cancels every coroutine still running in the scope, including one waiting on the mutex
        // in stopIfIdle.
        scope.cancel()
        super.onDestroy()
    }

    private suspend fun stopIfIdle() = mutex.withLock {
        // none is true for an empty map, so the service also stops when no code has an entry at
        // all.
        if (activeDownloads.values.none { it }) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            // A start that came after lastStartId keeps the service running.
            stopSelf(lastStartId)
        }
    }

    private fun buildNotification(): android.app.Notification {
        // Notification channels exist only from API 26. Creating a channel again with an existing
        // id does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // With low importance the notification is shown without sound.
            val channel = NotificationChannel(CHANNEL_ID, getString(R.string.downloads_title), NotificationManager.IMPORTANCE_LOW)
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        }
        // Tapping the notification opens DownloadsActivity. Android 12 and later require a
        // mutability flag on every PendingIntent.
        val openDownloads = PendingIntent.getActivity(this, 0, Intent(this, DownloadsActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(getString(R.string.status_downloading_dots))
            .setContentIntent(openDownloads)
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "downloads"
        private const val NOTIFICATION_ID = 1
        /**
         * A single client serves every download, so all of them share one connection pool.
         */
        private val client = OkHttpClient()

        /**
         * Writes url to filePath, sending DOWNLOAD_PROGRESS at most every 500 ms (speed is the
         * average in bytes per second), then DOWNLOAD_COMPLETE, DOWNLOAD_FAILED or, when fileCode
         * stops being active, DOWNLOAD_CANCELLED. Failed and cancelled downloads leave no file.
         */
        suspend fun download(service: DownloadService, fileCode: String, url: String, filePath: String, thumbUrl: String?) {
            // Created before the request so that the catch block can delete whatever was written.
            val file = File(filePath)
            try {
                client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                    // If the body were null, the NullPointerException would be caught below and
                    // reported as DOWNLOAD_FAILED.
                    val body = response.body!!
                    // contentLength is -1 when the server sends no length, which the progress
                    // calculation below handles.
                    val totalBytes = body.contentLength()
                    // The result of mkdirs is ignored. If the folder still can't be made, opening
                    // the output stream throws, and that is reported as a failure.
                    file.parentFile?.mkdirs()
                    val start = System.currentTimeMillis()
                    // Starting at 0 makes the first chunk always send progress, because the
                    // current time is far above 500 ms.
                    var lastSent = 0L
                    var downloaded = 0L
                    body.byteStream().use { input ->
                        file.outputStream().use { output ->
                            val buffer = ByteArray(8192)
                            while (true) {
                                // Checked before each read, so a cancel takes effect within one
                                // buffer of at most 8192 bytes.
                                if (service.activeDownloads[fileCode] != true) {
                                    // The stream is closed before the delete so the file is no
                                    // longer held open. The enclosing use closing it again does no
                                    // harm.
                                    output.close()
                                    file.delete()
                                    send(service, "DOWNLOAD_CANCELLED", fileCode, thumbUrl) {}
                                    // Returning here leaves both use blocks, so DOWNLOAD_COMPLETE
                                    // is not sent.
                                    return
                                }
                                val read = input.read(buffer)
                                // read returns -1 only at the end of the stream.
                                if (read == -1) break
                                output.write(buffer, 0, read)
                                downloaded += read
                                val now = System.currentTimeMillis()
                                // For example, chunks at 100, 300 and 650 ms after one send
                                // produce only one more send, at 650.
                                if (now - lastSent >= 500) {
                                    lastSent = now
                                    send(service, "DOWNLOAD_PROGRESS", fileCode, thumbUrl) {
                                        // For example, 400000 of 1000000 bytes gives 40. With an
                                        // unknown length of -1, progress stays 0.
                                        putExtra("progress", if (totalBytes > 0) (downloaded * 100 / totalBytes).toInt() else 0)
                                        // This is the average since the start. For example, 400000
                                        // bytes after 2000 ms gives 200000. maxOf avoids dividing
                                        // by zero when the first chunk arrives in the same
                                        // millisecond.
                                        putExtra("speed", downloaded * 1000 / maxOf(1L, now - start))
                                        putExtra("downloaded_bytes", downloaded)
                                        putExtra("total_bytes", totalBytes)
                                    }
                                }
                            }
                        }
                    }
                    // Reports the bytes actually written, which is also right when contentLength
                    // was -1.
                    send(service, "DOWNLOAD_COMPLETE", fileCode, thumbUrl) { putExtra("total_bytes", downloaded) }
                }
            } catch (e: Exception) {
                file.delete()
                send(service, "DOWNLOAD_FAILED", fileCode, thumbUrl) { putExtra("error_message", e.message ?: e.toString()) }
            }
        }

        private fun send(service: DownloadService, action: String, fileCode: String, thumbUrl: String?, extras: Intent.() -> Unit) {
            // Every broadcast carries the code and thumbnail. The extras block runs last, so it
            // adds the fields that belong to each action.
            val intent = Intent("com.valbelix.app.$action").putExtra("file_code", fileCode).putExtra("thumbnail_url", thumbUrl)
            LocalBroadcastManager.getInstance(service).sendBroadcast(intent.apply(extras))
        }
    }
}
