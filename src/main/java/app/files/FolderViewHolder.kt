/*
 * Holds the name and icon views of one folder row, found by id once per holder for reuse by
 * FileListAdapter.
 */
package app.files

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valbelix.app.R

class FolderViewHolder(val adapter: FileListAdapter, view: View) : RecyclerView.ViewHolder(view) {

    val folderNameView: TextView = itemView.findViewById(R.id.folderName)
    val iconView: ImageView = itemView.findViewById(R.id.folderIcon)

}
