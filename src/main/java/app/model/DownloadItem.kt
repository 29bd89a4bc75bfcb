/*
 * State of one download: its code, name, optional local File, status, progress and byte counters,
 * and thumbnail URL.
 */
package app.model

import java.io.File

data class DownloadItem(
    val fileCode: String,
    val fileName: String,
    val file: File? = null,
    val status: DownloadStatus,
    val progress: Int = 0,
    val speed: Long = 0,
    val downloadedBytes: Long = 0,
    val totalBytes: Long = 0,
    val thumbnailUrl: String?
)
