/*
 * Keeps the list of download rows and draws each one according to its status. The list is changed
 * in place by updateItem, removeItem and syncFiles, which reconciles completed rows with the .mp4
 * files found on disk. Each change sends the matching notify call for its position, so the
 * RecyclerView redraws only that row. onBindViewHolder sets visibility, text and click handlers
 * per status and loads thumbnails with Coil. The list is held by reference, so the caller that
 * passed it sees every change.
 */
package app.main

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.model.DownloadItem
import app.model.DownloadStatus
import app.prefs.PreferencesManager
import coil.Coil
import coil.request.ImageRequest
import com.valbelix.app.R
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DownloadsAdapter(
    private val items: ArrayList<DownloadItem>,
    private val preferencesManager: PreferencesManager,
    private val onPlayClick: (DownloadItem) -> Unit,
    private val onRetryClick: (DownloadItem) -> Unit,
    private val onDeleteClick: (DownloadItem) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        /**
         * Picks the largest unit that is at least 1, dividing by 1024 at each step, with two
         * decimals. For example, 1536 gives 1.5 KB as "1.50 KB" and 1023 gives "1023 B"; zero and
         * negatives fall through to bytes. The default locale may print a comma as the decimal
         * separator.
         */
        fun formatBytes(bytes: Long): String {
            return bytes.toDouble().let {
                val kb = it / 1024
                val mb = kb / 1024
                val gb = mb / 1024

                when {
                    gb >= 1 -> "%.2f GB".format(gb)
                    mb >= 1 -> "%.2f MB".format(mb)
                    kb >= 1 -> "%.2f KB".format(kb)
                    else -> "$bytes B"
                }
            }
        }
    }

    /**
     * First drops completed rows whose file name is not in files. Rows with a null file are kept,
     * because the let yields null rather than true. It then appends a row for each .mp4 file whose
     * code has no row yet.
     */
    fun syncFiles(files: List<File>) {
        val fileNames = files.map { it.name }.toSet()
        val itemsToRemove = items.filter { item ->
            item.status == DownloadStatus.COMPLETED &&
            item.file?.let { it.name !in fileNames } == true
        }
        // Removal goes through removeItem, so each row is notified at its own current index as the
        // list shrinks.
        itemsToRemove.forEach { removeItem(it.fileCode) }

        files.forEach { file ->
            val fileCode = file.name.removeSuffix(".mp4").takeIf { it != file.name && it.isNotEmpty() } ?: return@forEach
            // A row in any status with the same code, such as one still downloading, blocks adding
            // a file row.
            if (items.none { it.fileCode == fileCode }) {
                // The thumbnail is read directly under the key "thumbnail_<fileCode>".
                val thumbUrl = preferencesManager.sharedPreferences.getString("thumbnail_$fileCode", null)
                // The size comes from the file on disk, and the new row goes at the end of the
                // list.
                items.add(DownloadItem(fileCode, file.name, file = file, status = DownloadStatus.COMPLETED, totalBytes = file.length(), thumbnailUrl = thumbUrl))
                notifyItemInserted(items.size - 1)
            }
        }
    }

    /**
     * Only the first row with the code is removed; an unknown code does nothing.
     */
    fun removeItem(fileCode: String) {
        val index = items.indexOfFirst { it.fileCode == fileCode }
        if (index != -1) {
            items.removeAt(index)
            notifyItemRemoved(index)
        }
    }

    /**
     * Works as an upsert that replaces the whole item, so fields not set in updatedItem are lost
     * rather than merged.
     */
    fun updateItem(fileCode: String, updatedItem: DownloadItem) {
        val index = items.indexOfFirst { it.fileCode == fileCode }

        if (index != -1) {
            items[index] = updatedItem
            notifyItemChanged(index)
        } else {
            items.add(updatedItem)
            notifyItemInserted(items.size - 1)
        }
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // The cast holds because onCreateViewHolder only ever creates DownloadViewHolder.
        holder as DownloadViewHolder

        // ---------------------------------
        // DATA
        // ---------------------------------

        val item = items[position]

        // ---------------------------------
        // THUMBNAIL
        // ---------------------------------

        val thumbnailUrl = item.thumbnailUrl
        val thumbView = holder.thumbnail

        // Coil shows the gallery icon while loading and on error; rows without a URL set that icon
        // directly, so a recycled row never keeps an old image.
        if (!thumbnailUrl.isNullOrEmpty()) {

            val request = ImageRequest.Builder(thumbView.context)
                .data(thumbnailUrl)
                .target(thumbView)
                .placeholder(android.R.drawable.ic_menu_gallery)
                .error(android.R.drawable.ic_menu_gallery)
                .crossfade(true)
                .build()

            Coil.imageLoader(thumbView.context)
                .enqueue(request)

        } else {
            thumbView.setImageResource(
                android.R.drawable.ic_menu_gallery
            )
        }

        holder.titleText.text = item.fileName

        val progressContainer = holder.progressContainer
        val statusText = holder.statusText
        val openButton = holder.openButton
        val cancelButton = holder.cancelButton
        val sizeText = holder.sizeText
        val deleteButton = holder.deleteButton

        val totalSize = item.totalBytes

        // Each branch sets the visibility of the progress area and buttons itself, because a
        // recycled holder keeps whatever the previous row set.
        when (item.status) {

            DownloadStatus.DOWNLOADING -> {

                progressContainer.visibility = View.VISIBLE
                statusText.text = holder.itemView.context.getString(R.string.status_downloading_dots)

                cancelButton.visibility = View.VISIBLE
                openButton.visibility = View.GONE
                deleteButton.visibility = View.GONE

                deleteButton.visibility = View.GONE

                // -----------------------------
                // PROGRESS
                // -----------------------------

                holder.progressBar.progress = item.progress

                holder.percentText.text =
                    "${item.progress}%"

                holder.speedText.text =
                    "${formatBytes(item.speed)}/s"

                // With an unknown total of 0 only the downloaded amount shows, for example "5.00
                // MB" instead of "5.00 MB / 10.00 MB".
                holder.bytesText.text =
                    if (totalSize > 0) {

                        "${formatBytes(item.downloadedBytes)} / ${formatBytes(totalSize)}"

                    } else {

                        formatBytes(item.downloadedBytes)
                    }

                // Until a total is known, the size line shows the downloading text.
                sizeText.text =

                    if (totalSize > 0) {
                        formatBytes(totalSize)
                    } else {
                        holder.itemView.context.getString(R.string.status_downloading_dots)
                    }

                cancelButton.setOnClickListener {
                    onRetryClick(item)
                }
            }

            // Two cases: with a file, size and time come from disk; without one, Open is hidden
            // and the stored totalBytes is shown.
            DownloadStatus.COMPLETED -> {

                // ---------------------------------
                // HIDE PROGRESS
                // ---------------------------------

                progressContainer.visibility =
                    View.GONE

                // ---------------------------------
                // BUTTONS
                // ---------------------------------

                cancelButton.visibility =
                    View.GONE

                openButton.visibility =
                    View.VISIBLE

                deleteButton.visibility =
                    View.VISIBLE

                // ---------------------------------
                // FILE INFO
                // ---------------------------------

                item.file?.let { file ->

                    sizeText.text =
                        formatBytes(file.length())

                    // Shows the file's last-modified time in the "dd MMM yyyy HH:mm" pattern, with
                    // month names in the default locale.
                    statusText.text =
                        SimpleDateFormat(
                            "dd MMM yyyy HH:mm",
                            Locale.getDefault()
                        ).format(
                            Date(file.lastModified())
                        )

                    openButton.setOnClickListener {
                        onPlayClick(item)
                    }

                    deleteButton.setOnClickListener {
                        onDeleteClick(item)
                    }

                } ?: run {

                    // With no file there is nothing to play.
                    openButton.visibility = View.GONE

                    // Falls back to the size carried by the completion broadcast.
                    sizeText.text =
                        formatBytes(totalSize)

                    statusText.text = holder.itemView.context.getString(R.string.status_file_missing)

                    deleteButton.setOnClickListener {
                        onDeleteClick(item)
                    }
                }
            }

            // All three buttons are hidden, so listeners left over from an earlier binding of this
            // holder can't be clicked.
            DownloadStatus.FAILED -> {

                // ---------------------------------
                // HIDE PROGRESS
                // ---------------------------------

                progressContainer.visibility =
                    View.GONE

                // ---------------------------------
                // BUTTONS
                // ---------------------------------

                cancelButton.visibility =
                    View.GONE

                openButton.visibility =
                    View.GONE

                deleteButton.visibility = View.GONE
                // ---------------------------------
                // TEXT
                // ---------------------------------

                sizeText.text =
                    holder.itemView.context.getString(R.string.status_failed_download)

                statusText.text =
                    holder.itemView.context.getString(R.string.status_failed)
            }

            // As with failure, no listeners are set and all buttons are hidden.
            DownloadStatus.CANCELLED -> {

                // ---------------------------------
                // HIDE PROGRESS
                // ---------------------------------

                progressContainer.visibility =
                    View.GONE

                // ---------------------------------
                // BUTTONS
                // ---------------------------------

                cancelButton.visibility =
                    View.GONE

                openButton.visibility =
                    View.GONE

                deleteButton.visibility = View.GONE
                // ---------------------------------
                // TEXT
                // ---------------------------------

                sizeText.text =
                    holder.itemView.context.getString(R.string.status_download_cancelled)

                statusText.text =
                    holder.itemView.context.getString(R.string.status_cancelled)
            }
        }
    }

    /**
     * There is only one view type; the row is inflated with attachToRoot false because the
     * RecyclerView attaches it itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_download, parent, false)

        return DownloadViewHolder(view)
    }
}
