/*
 * Describes a listed file by name, size, link, creation time, download count, link id and convert
 * value; isVideo classifies it by extension or by link path.
 */
package app.model

data class DrararenFile(
    val name: String,
    val size: Long,
    val link: String?,
    val createdAt: Long,
    val downloads: Int,
    val linkId: String?,
    val convert: String?
) {
    /**
     * The extension check lowercases the name, so "Clip.MKV" counts; a null link just fails the
     * /v/ test rather than throwing.
     */
    val isVideo: Boolean get() {
        return name.lowercase().endsWith(".mp4") ||
               name.lowercase().endsWith(".mkv") ||
               name.lowercase().endsWith(".avi") ||
               name.lowercase().endsWith(".mov") ||
               name.lowercase().endsWith(".wmv") ||
               name.lowercase().endsWith(".flv") ||
               name.lowercase().endsWith(".webm") ||
               // a link with a /v/ path also counts as a video
               link?.contains("/v/") == true
    }

    override fun toString(): String {
        return "DrararenFile(name=$name, size=$size, link=$link, created_at=$createdAt, downloads=$downloads, linkid=$linkId, convert=$convert)"
    }
}
