/*
 * Wraps a FolderInfo as a BrowserItem, the same supertype FileItem uses.
 */
package app.model

import app.api.FolderInfo

data class FolderItem(val folder: FolderInfo) : BrowserItem()
