/*
 * Shows a mixed list of folders and files in a RecyclerView, one row per entry of items.
 * getItemViewType maps each entry to code 0 for a folder or 1 for a file. onCreateViewHolder
 * inflates the layout and holder that match that code, and onBindViewHolder fills the holder and
 * wires its clicks to the callbacks given at construction. Folder rows pass their FolderInfo on a
 * tap. File rows show name, size and date and pass their DrararenFile from four separate buttons.
 */
package app.files

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.api.FolderInfo
import app.model.BrowserItem
import app.model.DrararenFile
import app.model.FileItem
import app.model.FolderItem
import com.valbelix.app.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class FileListAdapter(
    val items: ArrayList<BrowserItem>,
    val folderClickListener: (FolderInfo) -> Unit,
    val fileOpenListener: (DrararenFile) -> Unit,
    val fileDeleteListener: (DrararenFile) -> Unit,
    val fileLinkListener: (DrararenFile) -> Unit,
    val fileCopyListener: (DrararenFile) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount() = items.size

    /**
     * The when has no else branch, so a new BrowserItem subtype needs its own code here and a
     * matching case in onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        return when (items[position]) {
            is FolderItem -> 0
            is FileItem -> 1
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.filebrowser_item_folder, parent, false)
                FolderViewHolder(this, view)
            }
            1 -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.filebrowser_item_file, parent, false)
                FileViewHolder(this, view)
            }
            else -> throw IllegalArgumentException("Unknown view type: $viewType")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        when (item) {
            is FolderItem -> {
                // The cast holds because getItemViewType gave code 0 for this position, so
                // onCreateViewHolder built a FolderViewHolder for it.
                val viewHolder = holder as FolderViewHolder
                val folder = item.folder

                viewHolder.folderNameView.text = folder.name

                // Listeners are set again on every bind because holders are recycled across
                // positions, and each lambda captures the entry bound now.
                viewHolder.itemView.setOnClickListener {
                    folderClickListener(folder)
                }
            }
            is FileItem -> {
                val viewHolder = holder as FileViewHolder
                val file = item.file

                viewHolder.nameView.text = file.name
                val size = file.size
                // Decimal units with two places: 1_500_000 gives "1.50 MB" and 999 gives "999 B".
                // String.format uses the default locale, so the decimal separator may be a comma.
                viewHolder.sizeView.text = when {
                    size >= 1_000_000_000L -> String.format("%.2f GB", size / 1E9)
                    size >= 1_000_000L -> String.format("%.2f MB", size / 1E6)
                    size >= 1000L -> String.format("%.2f KB", size / 1000.0)
                    else -> "$size B"
                }

                val dateText = try {
                    // createdAt is read as seconds and scaled to milliseconds for Date. A zero or
                    // negative value, or any failure while formatting, leaves the date blank.
                    if (file.createdAt > 0) {
                        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                            .format(Date(file.createdAt * 1000))
                    } else {
                        ""
                    }
                } catch (_: Exception) {
                    ""
                }
                viewHolder.dateView.text = dateText

                viewHolder.apply {
                    openButton.setOnClickListener {
                        fileOpenListener(file)
                    }
                    deleteButton.setOnClickListener {
                        fileDeleteListener(file)
                    }
                    linkButton.setOnClickListener {
                        fileLinkListener(file)
                    }
                    copyButton.setOnClickListener {
                        fileCopyListener(file)
                    }
                }
            }
        }
    }
}
