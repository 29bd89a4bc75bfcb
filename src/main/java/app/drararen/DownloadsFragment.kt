/*
 * Lists the downloaded .mp4 files from a fixed folder under the public Downloads directory and
 * keeps them updated through a local broadcast receiver. onCreateView builds the view binding by
 * hand, onViewCreated builds the adapter around the shared files list, and refreshFileList rescans
 * the folder on view creation and on every resume. A flag tracks the receiver, so onCreate,
 * onViewCreated and onResume can each register it without doing so twice, and onDestroyView
 * unregisters it.
 */
package app.drararen

import android.content.IntentFilter
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import com.valbelix.app.databinding.DownloadsBinding
import app.main.DownloadReceiver
import app.main.DownloadsAdapter
import app.model.DownloadItem
import app.prefs.PreferencesManager
import java.io.File
import com.valbelix.app.R

class DownloadsFragment : Fragment() {
    var binding: DownloadsBinding? = null
    /**
     * Receives the progress, completion, failure and cancellation broadcasts listed in
     * registerDownloadReceiver.
     */
    private val downloadReceiver = DownloadReceiver(this, 1)
    lateinit var adapter: DownloadsAdapter
    var preferences: PreferencesManager? = null

    /**
     * Backing list handed to the adapter; refreshFileList passes each new scan to
     * adapter.syncFiles rather than editing this list directly.
     */
    private val files = ArrayList<DownloadItem>()
    private var receiverRegistered = false

    /**
     * May only run after onViewCreated and before onDestroyView; otherwise the lateinit adapter or
     * the null binding throws.
     */
    fun refreshFileList() {
        val downloadsDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "DrararenDownloaderPro")
        val newFiles = if (downloadsDir.exists()) {
            // A null from listFiles, such as for an unreadable folder, is treated as no files.
            downloadsDir.listFiles()?.filter { it.isFile && it.name.endsWith(".mp4") } ?: emptyList()
        } else {
            emptyList()
        }
        adapter.syncFiles(newFiles)

        // The empty layout appears only when both the adapter's list and the new scan are empty.
        if (files.isEmpty() && newFiles.isEmpty()) {
            binding!!.emptyLayout.visibility = View.VISIBLE
            binding!!.recyclerView.visibility = View.GONE
        } else {
            binding!!.emptyLayout.visibility = View.GONE
            binding!!.recyclerView.visibility = View.VISIBLE
        }
    }

    /**
     * Registration errors are logged and the flag stays false, so a later call can try again.
     */
    fun registerDownloadReceiver() {
        try {
            if (!receiverRegistered) {
                val filter = IntentFilter().apply {
                    addAction("com.valbelix.app.DOWNLOAD_PROGRESS")
                    addAction("com.valbelix.app.DOWNLOAD_COMPLETE")
                    addAction("com.valbelix.app.DOWNLOAD_FAILED")
                    addAction("com.valbelix.app.DOWNLOAD_CANCELLED")
                }
                LocalBroadcastManager.getInstance(requireContext()).registerReceiver(downloadReceiver, filter)
                receiverRegistered = true
            }
        } catch (e: Exception) {
            Log.e("DownloadsFragment", "Error registering receiver: ${e.message}", e)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferences = PreferencesManager(requireContext())
        registerDownloadReceiver()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = inflater.inflate(R.layout.fragment_downloads, container, false)
        // missingId tracks which lookup failed: if emptyLayout is absent the error names
        // emptyLayout, otherwise it names recyclerView.
        var missingId = R.id.emptyLayout
        val emptyLayout = ViewBindings.findChildViewById<LinearLayout>(layout, R.id.emptyLayout)
        if (emptyLayout != null) {
            missingId = R.id.recyclerView
            val recyclerView = ViewBindings.findChildViewById<RecyclerView>(layout, R.id.recyclerView)
            if (recyclerView != null) {
                val root = layout as ConstraintLayout
                binding = DownloadsBinding(root, emptyLayout, recyclerView)
                return root
            }
        }
        val resourceName = layout.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }

    /**
     * Unregistering here pairs with the re-registration in onViewCreated and onResume, so a
     * recreated view receives updates again.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        try {
            if (receiverRegistered) {
                LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(downloadReceiver)
                receiverRegistered = false
            }
        } catch (e: Exception) {
            Log.e("DownloadsFragment", "Error unregistering receiver: ${e.message}", e)
        }
        binding = null
    }

    override fun onResume() {
        super.onResume()
        if (!receiverRegistered) {
            registerDownloadReceiver()
        }
        refreshFileList()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (preferences == null) {
            preferences = PreferencesManager(requireContext())
        }
        adapter = DownloadsAdapter(
            files,
            preferences ?: PreferencesManager(requireContext()),
            DownloadActions(0, this),
            DownloadActions(1, this),
            DownloadActions(2, this)
        )
        // Inside apply, adapter alone would mean the RecyclerView's property, so the fragment's
        // field is qualified explicitly.
        binding!!.recyclerView.apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = this@DownloadsFragment.adapter
        }
        if (!receiverRegistered) {
            registerDownloadReceiver()
        }
        refreshFileList()
    }
}
