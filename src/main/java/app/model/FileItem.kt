/*
 * Wraps a DrararenFile as a BrowserItem, the same supertype FolderItem uses.
 */
package app.model

data class FileItem(val file: DrararenFile) : BrowserItem()
