package app.api

import app.model.DrararenFile

/**
 * One folder listing: its files and its subfolders.
 */
data class FileListData(val files: List<DrararenFile>, val folders: List<FolderInfo>)
