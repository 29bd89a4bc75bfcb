package app.model

/**
 * One row of the file browser: a FolderItem or a FileItem.
 */
sealed class BrowserItem
