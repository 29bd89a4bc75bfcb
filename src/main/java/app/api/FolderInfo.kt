/*
 * Pairs a folder id with its name; FolderItem wraps one as a BrowserItem.
 */
package app.api

data class FolderInfo(
    val id: String,
    val name: String
)
