/*
 * Runs My Files against an account that accepts login demo with key demo-key, and works through
 * the first DrararenFilesFragment the activity adds. filesTab can write validated credentials
 * before the activity starts. names flattens folder and file rows into their names, and row lays
 * the list out at a fixed size so that a holder exists at a given position. The tests drive folder
 * navigation, refresh and the listing cache kept in preferences, then each button on a file row.
 */
package com.valbelix.app

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import androidx.recyclerview.widget.RecyclerView
import app.drararen.DrararenFilesFragment
import app.files.FileViewHolder
import app.model.FileItem
import app.model.FolderItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs 7 and 8: My Files against the stand-in's account (build/with-standin.sh), login demo/demo-key. */
@RunWith(RobolectricTestRunner::class)
class MyFilesActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Starts My Files and returns its first tab once it shows the login prompt or a listing. */
    private fun filesTab(credentials: Boolean): DrararenFilesFragment {
        // Credentials are written before the activity starts, so the fragment sees them on its
        // first load.
        if (credentials) app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putString("drararen_api_login", "demo").putString("drararen_api_key", "demo-key")
            .putBoolean("drararen_api_validated", true).apply()
        val activity = Robolectric.buildActivity(MyFilesActivity::class.java).setup().get()
        waitFor { activity.supportFragmentManager.fragments.any { it is DrararenFilesFragment } }
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<DrararenFilesFragment>().first()
        // Without credentials there is no listing to wait for, and the fragment is returned as
        // soon as it is attached.
        if (credentials) waitFor { !fragment.isLoading && fragment.fileItems.isNotEmpty() }
        return fragment
    }

    private fun names(fragment: DrararenFilesFragment) = fragment.fileItems.map {
        when (it) { is FolderItem -> it.folder.name; is FileItem -> it.file.name }
    }

    private fun row(fragment: DrararenFilesFragment, position: Int): RecyclerView.ViewHolder {
        val list = fragment.binding!!.recyclerView
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        // Throws if layout produced no row at that position.
        return list.findViewHolderForAdapterPosition(position)!!
    }

    @Test
    fun browsesTheAccountAndAsksForLoginWithoutCredentials() {
        val guest = filesTab(credentials = false)
        // Without credentials the login prompt is shown, and its button opens Settings.
        assertEquals(View.VISIBLE, guest.binding!!.loginLayout.visibility)
        guest.binding!!.loginButton.performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        val fragment = filesTab(credentials = true)
        // The root listing shows the folder first, then the two files in this order.
        val root = listOf("Holiday", "City Lights Timelapse.mp4", "Sunset Over The Bay.mp4")
        assertEquals(root, names(fragment))

        // Row 0 is the folder. Opening it lists its single file and puts the folder name in the
        // toolbar title.
        row(fragment, 0).itemView.performClick()
        waitFor { !fragment.isLoading && names(fragment) == listOf("Mountain Trail Walk.mp4") }
        val toolbar = fragment.binding!!.toolbar
        assertEquals("Holiday", toolbar.title)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        // The toolbar's first ImageButton goes back up: the root listing returns and the title
        // goes back to Files.
        assertEquals(root, names(fragment))
        assertEquals(app.getString(R.string.title_files), toolbar.title)

        toolbar.menu.performIdentifierAction(R.id.action_refresh, 0)
        // Refresh sets isLoading at once, before the reload finishes, and the reload gives the
        // same root listing.
        assertTrue(fragment.isLoading)
        waitFor { !fragment.isLoading }
        assertEquals(root, names(fragment))

        // Going up while the folder's refresh runs lists the folder above, not the refreshed one.
        row(fragment, 0).itemView.performClick()
        toolbar.menu.performIdentifierAction(R.id.action_refresh, 0)
        shadowOf(Looper.getMainLooper()).idle()
        // With this cache entry removed, the final loadCache size check depends on the listing
        // loaded after going up.
        app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().remove("drararen_files_cache_").commit()
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        waitFor { !fragment.isLoading && fragment.fileItems.isNotEmpty() }
        // The root is listed, not the folder whose refresh was still running.
        assertEquals(root, names(fragment))
        assertEquals(root.size, fragment.loadCache()!!.size)
    }

    @Test
    fun rowActionsStreamGetLinkCopyAndRemove() {
        val fragment = filesTab(credentials = true)
        // Row 1 is the first file under the folder, so its holder is a file row.
        val holder = row(fragment, 1) as FileViewHolder

        // Streaming opens the player with the file's download URL and its code.
        holder.openButton.performClick()
        val stream = nextStartedPastAdGate()
        assertEquals(FullscreenVideoActivity::class.java.name, stream.component?.className)
        assertEquals("https://drararen.com/dl/b7n4c1z8w5ee.mp4", stream.getStringExtra("extra_video_url"))
        assertEquals("b7n4c1z8w5ee", stream.getStringExtra("extra_file_code"))

        // Get-link also opens the player with the same download URL.
        holder.linkButton.performClick()
        val link = nextStartedPastAdGate()
        assertEquals(FullscreenVideoActivity::class.java.name, link.component?.className)
        assertEquals("https://drararen.com/dl/b7n4c1z8w5ee.mp4", link.getStringExtra("extra_video_url"))

        holder.copyButton.performClick()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Copy places the file's page link on the clipboard, not the download URL.
        assertEquals("https://drararen.com/v/b7n4c1z8w5ee", clipboard.primaryClip!!.getItemAt(0).text.toString())

        holder.deleteButton.performClick()
        // Remove drops the row at once, with no confirmation, and the cached listing shrinks from
        // 3 entries to 2.
        assertEquals(listOf("Holiday", "Sunset Over The Bay.mp4"), names(fragment))
        assertEquals(2, fragment.loadCache()!!.size)
    }
}
