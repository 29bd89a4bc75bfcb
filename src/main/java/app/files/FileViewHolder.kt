/*
 * Holds the views of one file row. They are looked up by id once, when the holder is created, so
 * that FileListAdapter can fill the three text fields and attach the open, delete, link and copy
 * buttons on each bind.
 */
package app.files

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valbelix.app.R
import com.google.android.material.button.MaterialButton

class FileViewHolder(val adapter: FileListAdapter, view: View) : RecyclerView.ViewHolder(view) {

    val nameView: TextView = itemView.findViewById(R.id.fileName)
    val sizeView: TextView = itemView.findViewById(R.id.fileSize)
    val dateView: TextView = itemView.findViewById(R.id.createdDate)
    val openButton: MaterialButton = itemView.findViewById(R.id.openButton)
    val deleteButton: MaterialButton = itemView.findViewById(R.id.deleteButton)
    val linkButton: MaterialButton = itemView.findViewById(R.id.linkButton)
    val copyButton: MaterialButton = itemView.findViewById(R.id.copyButton)

}
