/*
 * Shows a folder-browsing list of files and folders for a stored API login, with a per-folder JSON
 * cache in the "app_settings" shared preferences. onViewCreated wires the adapter listeners to
 * DrararenFileActions and FilesNavigationListener. It then fills fileItems from loadCache or, when
 * stored credentials are marked validated, from startFetch, which launches filesRefresh.
 * retryExtract and retryDownload count attempts against maxAttempts before launching
 * VideoUrlExtractor or downloadLink. The show* methods switch visibility among loginLayout,
 * recyclerView and stateLayout; they dereference binding with !!, so they may only run between
 * onCreateView and onDestroyView.
 */
package app.drararen

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit
import com.valbelix.app.R
import app.ads.BannerAdManager
import app.api.ApiService
import app.api.FolderInfo
import com.valbelix.app.databinding.DrararenFilesBinding
import app.files.FileListAdapter
import app.main.LinkResolver
import app.model.BrowserItem
import app.model.FileItem
import app.model.FolderItem
import app.model.DrararenFile

class DrararenFilesFragment : Fragment() {
    /**
     * Set in onCreateView and cleared in onDestroyView; every binding!! use throws if a coroutine
     * or posted task reaches it after the view is gone.
     */
    var binding: DrararenFilesBinding? = null
    lateinit var drararenFilesAdapter: FileListAdapter
    /**
     * The adapter receives this same list object, so every mutation here must be followed by
     * notifyDataSetChanged, as the delete listener and refresh menu do.
     */
    val fileItems = ArrayList<BrowserItem>()
    val apiService = ApiService()
    var linkResolver: LinkResolver? = null
    var isLoading = false
    /**
     * Incremented by retryExtract before each launch and compared with maxAttempts: calls one to
     * five launch attempts, and a sixth shows cannot_get_download_link instead.
     */
    var extractAttempts = 0
    var downloadAttempts = 0
    var currentFolderId = ""
    val folderStack = ArrayList<String>()
    /**
     * Folder id to display name, filled by loadCache for each cached folder and read by
     * updateToolbar for the title.
     */
    val folderNames = LinkedHashMap<String, String>()
    val maxAttempts = 5
    /**
     * Delay VideoUrlExtractor uses when posting its retry runnable to mainHandler.
     */
    val retryDelayMs = 2000L
    /**
     * Runs posted tasks on the main thread; onDestroyView empties its queue so pending retries do
     * not run after the view is destroyed.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    val adManager: BannerAdManager = BannerAdManager.getInstance()
    var adFrequency = 3

    /**
     * Writes list as a JSON array under a key ending in currentFolderId, so each folder has its
     * own entry. A null link, linkId or convert is stored as "". Any exception, including the one
     * for an item that is neither FileItem nor FolderItem, is logged and nothing is written, so
     * the previous entry stays.
     */
    fun saveCache(list: ArrayList<BrowserItem>) {
        try {
            val sharedPref = requireContext().getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            val key = "drararen_files_cache_" + currentFolderId
            val array = JSONArray()
            for (item in list) {
                val obj = JSONObject()
                if (item is FileItem) {
                    obj.put("type", "file")
                    val f = JSONObject()
                    val file = item.file
                    f.put("name", file.name)
                    f.put("size", file.size)
                    f.put("link", file.link ?: "")
                    f.put("created_at", file.createdAt)
                    f.put("downloads", file.downloads)
                    f.put("linkid", file.linkId ?: "")
                    f.put("convert", file.convert ?: "")
                    obj.put("file", f)
                } else if (item is FolderItem) {
                    obj.put("type", "folder")
                    val fObj = JSONObject()
                    val folder = item.folder
                    fObj.put("id", folder.id)
                    fObj.put("name", folder.name)
                    obj.put("folder", fObj)
                } else {
                    // One unknown item aborts the whole save, because the catch below wraps the
                    // loop.
                    throw NoWhenBranchMatchedException()
                }
                array.put(obj)
            }
            // apply() commits asynchronously and replaces the folder's previous entry.
            sharedPref.edit().putString(key, array.toString()).apply()
        } catch (e: Exception) {
            Log.e("DrararenFilesFragment", "Error saving to cache: " + e.message, e)
        }
    }

    fun showError(msg: String) {
        showEmpty()
        Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Returns null when the key is absent, when the stored string is empty, or when any parse step
     * throws. Entries whose type is neither "file" nor "folder" are skipped. As a side effect,
     * each cached folder's name is recorded in folderNames.
     */
    fun loadCache(): ArrayList<BrowserItem>? {
        return try {
            val sharedPref = requireContext().getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            val key = "drararen_files_cache_" + currentFolderId
            val cached = sharedPref.getString(key, null)
            if (cached != null) {
                if (cached.isEmpty()) {
                    null
                } else {
                    val cacheArray = JSONArray(cached)
                    val list = ArrayList<BrowserItem>()
                    val total = cacheArray.length()
                    for (i in 0 until total) {
                        val obj = cacheArray.getJSONObject(i)
                        when (val type = obj.getString("type")) {
                            "file" -> {
                                val f = obj.getJSONObject("file")
                                // Because saveCache writes "" for a null link, linkId or convert,
                                // those fields read back as "" here; the null fallback applies
                                // only when the key is missing.
                                val file = DrararenFile(
                                        name = f.getString("name"),
                                        size = f.getLong("size"),
                                        link = f.optString("link", null),
                                        createdAt = f.getLong("created_at"),
                                        downloads = f.getInt("downloads"),
                                        linkId = f.optString("linkid", null),
                                        convert = f.optString("convert", null)
                                )
                                list.add(FileItem(file))
                            }
                            "folder" -> {
                                val fObj = obj.getJSONObject("folder")
                                val folder = FolderInfo(
                                        id = fObj.getString("id"),
                                        name = fObj.getString("name")
                                )
                                list.add(FolderItem(folder))
                                // Recording the name here lets updateToolbar title a folder opened
                                // from cache without a network fetch.
                                folderNames[fObj.getString("id")] = fObj.getString("name")
                            }
                        }
                    }
                    list
                }
            } else {
                null
            }
        } catch (e: Exception) {
            Log.e("DrararenFilesFragment", "Error loading from cache: " + e.message, e)
            null
        }
    }

    val httpClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()

    val excludedFolderNames = setOf("Subtitles", "Thumbnails")

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val binding = DrararenFilesBinding.inflate(inflater, container, false)
        this.binding = binding
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Passing null removes every pending callback and message, including queued extraction
        // retries, before binding is cleared.
        mainHandler.removeCallbacksAndMessages(null)
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        linkResolver = LinkResolver()

        // Setup RecyclerView
        drararenFilesAdapter =
                FileListAdapter(
                        items = fileItems,
                        folderClickListener = DrararenFileActions(3, this),
                        fileOpenListener = DrararenFileActions(0, this),
                        fileDeleteListener = { file ->
                            fileItems.removeAll { it is FileItem && it.file == file }
                            drararenFilesAdapter.notifyDataSetChanged()
                            saveCache(fileItems)
                        },
                        fileLinkListener = DrararenFileActions(1, this),
                        fileCopyListener = DrararenFileActions(2, this)
                )
        binding!!.recyclerView.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = drararenFilesAdapter
        }

        // Setup toolbar navigation for folder navigation
        // At the root the toolbar has no back icon.
        binding!!.toolbar.setNavigationOnClickListener(FilesNavigationListener(0, this))

        // Any menu item clears the list and refetches; returning true consumes the click. If a
        // fetch is already running, startFetch returns early and the list stays empty until that
        // fetch ends.
        binding!!.toolbar.setOnMenuItemClickListener {
            fileItems.clear()
            drararenFilesAdapter.notifyDataSetChanged()
            startFetch()
            true
        }

        updateToolbar()

        // Initial Fetch
        if (fileItems.isEmpty()) {
            val cachedItems = loadCache()
            // An empty cached list counts as a miss and falls through to the credential check.
            if (cachedItems != null && cachedItems.isNotEmpty()) {
                fileItems.clear()
                fileItems.addAll(cachedItems)
                drararenFilesAdapter.notifyDataSetChanged()
                showContent()
                // The list was just filled with a non-empty cache, so showList is the branch that
                // runs.
                if (fileItems.isEmpty()) showEmpty() else showList()
            } else {
                // If cache empty, check if API validated, then fetch
                try {
                    val sharedPref = requireContext().getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                    val apiLogin = sharedPref.getString("drararen_api_login", "") ?: ""
                    val apiKey = sharedPref.getString("drararen_api_key", "") ?: ""
                    val apiValidated = sharedPref.getBoolean("drararen_api_validated", false)

                    // A fetch needs a login, a key and the validated flag; a missing one shows the
                    // login screen.
                    if (apiLogin.isNotEmpty() && apiKey.isNotEmpty() && apiValidated) {
                        showContent()
                        if (fileItems.isEmpty()) {
                            startFetch()
                        }
                    } else {
                        showLogin()
                    }
                } catch (e: Exception) {
                    showLogin()
                }
            }
        } else {
            showContent()
        }

        // This scope is not bound to the fragment's lifecycle, so destroying the view does not
        // cancel the launched coroutine.
        CoroutineScope(Dispatchers.Main).launch { AdFrequencyLoader(this@DrararenFilesFragment).load() }
    }

    fun startFetch() {
        // This guard stops overlapping fetches. filesRefresh resets isLoading to false when done.
        if (isLoading) return
        val sharedPref = requireContext().getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val apiLogin = sharedPref.getString("drararen_api_login", "") ?: ""
        val apiKey = sharedPref.getString("drararen_api_key", "") ?: ""

        // Unlike onViewCreated, this path does not check the validated flag, only that both values
        // are non-empty.
        if (apiLogin.isEmpty() || apiKey.isEmpty()) {
            showLogin()
            return
        }

        // The flag is set before launching, so a second call made before filesRefresh finishes
        // returns at the guard above.
        isLoading = true
        showLoading()

        CoroutineScope(Dispatchers.Main).launch { filesRefresh(sharedPref, apiLogin, apiKey) }
    }

    /**
     * Bails out when the fragment is detached. Otherwise it counts the attempt, shows a retry
     * toast from the second attempt on, and launches one VideoUrlExtractor run. Example with
     * maxAttempts 5: the call that raises the count to 3 shows "3 of 5".
     */
    fun retryExtract(fileId: String, pageUrl: String) {
        if (!isAdded || isDetached) return
        if (extractAttempts >= maxAttempts) {
            // Max attempts reached, show error
            if (isAdded && !isDetached) {
                Toast.makeText(
                                requireContext(),
                                getString(R.string.cannot_get_download_link),
                                Toast.LENGTH_LONG
                        )
                        .show()
            }
            return
        }

        // The count rises before launching, so VideoUrlExtractor logs the number of the attempt in
        // progress.
        extractAttempts++
        if (extractAttempts > 1) {
            // Show retry message (not on first attempt)
            if (isAdded && !isDetached) {
                Toast.makeText(
                                requireContext(),
                                getString(R.string.retrying_attempt_of, extractAttempts, maxAttempts),
                                Toast.LENGTH_SHORT
                        )
                        .show()
            }
        }

        CoroutineScope(Dispatchers.Main).launch { VideoUrlExtractor(this@DrararenFilesFragment, fileId, pageUrl).extract() }
    }

    /**
     * Same attempt scheme as retryExtract, with its own downloadAttempts counter, launching
     * downloadLink instead.
     */
    fun retryDownload(file: DrararenFile, fileId: String) {
        if (!isAdded || isDetached) return
        if (downloadAttempts >= maxAttempts) {
            // Max attempts reached, show error
            if (isAdded && !isDetached) {
                Toast.makeText(
                                requireContext(),
                                getString(R.string.cannot_get_download_link),
                                Toast.LENGTH_LONG
                        )
                        .show()
            }
            return
        }

        downloadAttempts++
        if (downloadAttempts > 1) {
            // Show retry message (not on first attempt)
            if (isAdded && !isDetached) {
                Toast.makeText(
                                requireContext(),
                                getString(R.string.retrying_attempt_of, downloadAttempts, maxAttempts),
                                Toast.LENGTH_SHORT
                        )
                        .show()
            }
        }

        CoroutineScope(Dispatchers.Main).launch { downloadLink(fileId, file) }
    }

    /** Posted by downloadLink after a failed attempt: runs the next attempt. */
    inner class RetryDownloadTask(private val file: DrararenFile, private val fileId: String) : Runnable {
        override fun run() {
            retryDownload(file, fileId)
        }
    }

    /**
     * An empty currentFolderId is treated as the root: its title is title_files and it has no back
     * icon. An id missing from folderNames also falls back to title_files.
     */
    fun updateToolbar() {
        if (currentFolderId.isEmpty()) {
            binding!!.toolbar.visibility = View.VISIBLE
            binding!!.toolbar.title = getString(R.string.title_files)
            binding!!.toolbar.navigationIcon = null
        } else {
            binding!!.toolbar.visibility = View.VISIBLE
            binding!!.toolbar.title = folderNames[currentFolderId] ?: getString(R.string.title_files)
            binding!!.toolbar.setNavigationIcon(android.R.drawable.ic_menu_revert)
        }
    }

    /**
     * Sets the same visibility as showList.
     */
    fun showContent() {
        binding!!.loginLayout.visibility = View.GONE
        binding!!.recyclerView.visibility = View.VISIBLE
        binding!!.stateLayout.visibility = View.GONE
    }

    fun showLogin() {
        binding!!.loginLayout.visibility = View.VISIBLE
        binding!!.recyclerView.visibility = View.GONE
        binding!!.stateLayout.visibility = View.GONE
        // The listener is set again on each call to showLogin.
        binding!!.loginButton.setOnClickListener(FilesNavigationListener(1, this))
    }

    fun showList() {
        binding!!.loginLayout.visibility = View.GONE
        binding!!.recyclerView.visibility = View.VISIBLE
        binding!!.stateLayout.visibility = View.GONE
    }

    fun showLoading() {
        binding!!.loginLayout.visibility = View.GONE
        binding!!.recyclerView.visibility = View.GONE
        binding!!.stateLayout.visibility = View.VISIBLE
    }

    /**
     * Sets the same visibility as showLoading; only showError's toast tells the user apart from a
     * load in progress.
     */
    fun showEmpty() {
        binding!!.loginLayout.visibility = View.GONE
        binding!!.recyclerView.visibility = View.GONE
        binding!!.stateLayout.visibility = View.VISIBLE
    }
}
