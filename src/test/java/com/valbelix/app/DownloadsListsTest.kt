/*
 * Checks the downloads list in both of its hosts, DownloadsActivity and DownloadsFragment, through
 * one shared routine. Each test starts with a real 2048-byte file in the app's download folder.
 * Running downloads are simulated with local progress broadcasts. Rows are read after laying the
 * RecyclerView out at a fixed size. Row clicks are then followed to the cancel service intent, the
 * player intent and the removal of the file.
 */
package com.valbelix.app

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import app.drararen.DownloadsFragment
import app.main.DownloadViewHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Job 9: both downloads lists list the folder, show progress rows, and open, cancel and delete. */
@RunWith(RobolectricTestRunner::class)
class DownloadsListsTest {
    /**
     * JUnit creates a new instance for each test, so this initializer rewrites the file before
     * every test, even after an earlier test deleted it.
     */
    private val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "DrararenDownloaderPro/done1.mp4")
        .apply { parentFile!!.mkdirs(); writeBytes(ByteArray(2048)) }

    /**
     * Idles the main looper so that posted broadcasts and adapter updates are applied. It then
     * measures and lays out at 1080 by 1920 so that RecyclerView has attached rows to read. Rows
     * are keyed by their shown title, so two rows with the same title would collapse into one.
     */
    private fun rows(rv: RecyclerView): Map<String, DownloadViewHolder> {
        shadowOf(Looper.getMainLooper()).idle()
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1920)
        return (0 until rv.childCount).map { rv.getChildViewHolder(rv.getChildAt(it)) as DownloadViewHolder }.associateBy { it.titleText.text.toString() }
    }

    /** Checks the list of [rv] hosted by [activity]: listing, a progress row, cancel, open, delete. */
    private fun checkList(activity: Activity, rv: RecyclerView) {
        // At first only the file already on disk is listed.
        assertEquals(setOf("done1.mp4"), rows(rv).keys)
        // A progress broadcast for a code with no file adds a row titled with the code plus .mp4.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent("com.valbelix.app.DOWNLOAD_PROGRESS")
            .putExtra("file_code", "run2").putExtra("progress", 40).putExtra("downloaded_bytes", 400L).putExtra("total_bytes", 1000L))
        val running = rows(rv).getValue("run2.mp4")
        assertEquals(View.VISIBLE, running.progressContainer.visibility)
        assertEquals("40%", running.percentText.text.toString())

        // Cancel reaches DownloadService as a started service intent that carries the CANCEL
        // action and the code.
        running.cancelButton.performClick()
        val cancel = shadowOf(activity.application).nextStartedService
        assertEquals("com.valbelix.app.CANCEL_DOWNLOAD", cancel.action)
        assertEquals("run2", cancel.getStringExtra("file_code"))

        rows(rv).getValue("done1.mp4").openButton.performClick()
        // The open click leads to the player only past the ad gate, hence this helper.
        val started = nextStartedPastAdGate()
        assertEquals(FullscreenVideoActivity::class.java.name, started.component?.className)
        // The player receives the file's absolute path, not a URL.
        assertEquals(file.absolutePath, started.getStringExtra("extra_file_path"))

        rows(rv).getValue("done1.mp4").deleteButton.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Lets the deletion that follows the confirm button finish before the file and rows are
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(file.exists())
        // Deleting the finished file leaves the running download's row in place.
        assertEquals(setOf("run2.mp4"), rows(rv).keys)
    }

    @Test
    fun downloadsActivityList() {
        val activity = Robolectric.buildActivity(DownloadsActivity::class.java).setup().get()
        checkList(activity, activity.findViewById(R.id.recyclerView))
    }

    @Test
    fun completedRowWhoseFileIsGoneOffersNoPlay() {
        val activity = Robolectric.buildActivity(DownloadsActivity::class.java).setup().get()
        val rv = activity.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(View.VISIBLE, rows(rv).getValue("done1.mp4").openButton.visibility)
        file.delete()
        LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent("com.valbelix.app.DOWNLOAD_COMPLETE").putExtra("file_code", "done1"))
        assertEquals(View.GONE, rows(rv).getValue("done1.mp4").openButton.visibility)
    }

    @Test
    fun downloadsFragmentList() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = DownloadsFragment()
        // commitNow creates the fragment's view synchronously, so binding is set before checkList
        // reads it.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        checkList(activity, fragment.binding!!.recyclerView)
    }
}
