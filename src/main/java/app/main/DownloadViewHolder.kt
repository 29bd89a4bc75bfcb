/*
 * Holds the views of one download row, looked up once from the inflated row so that binding can
 * set them without searching again. DownloadsAdapter creates it in onCreateViewHolder from
 * item_download and fills these fields in onBindViewHolder. Every ID must exist in that layout, or
 * the non-null property assignment throws when the row is created.
 */
package app.main

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valbelix.app.R
import com.google.android.material.button.MaterialButton

class DownloadViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    // Thumbnail
    val thumbnail: ImageView = itemView.findViewById(R.id.ivThumbnail)

    // Texts
    val titleText: TextView = itemView.findViewById(R.id.tvTitle)
    val sizeText: TextView = itemView.findViewById(R.id.tvSize)
    val statusText: TextView = itemView.findViewById(R.id.tvStatus)

    // Progress Section
    val progressContainer: View = itemView.findViewById(R.id.progressContainer)
    val progressBar: ProgressBar = itemView.findViewById(R.id.progressBar)
    val percentText: TextView = itemView.findViewById(R.id.tvPercent)
    val speedText: TextView = itemView.findViewById(R.id.tvSpeed)
    val bytesText: TextView = itemView.findViewById(R.id.tvBytes)

    // Buttons
    val cancelButton: MaterialButton = itemView.findViewById(R.id.btnCancel)
    val openButton: MaterialButton = itemView.findViewById(R.id.btnOpen)
    val deleteButton: MaterialButton = itemView.findViewById(R.id.btnDelete)
}
