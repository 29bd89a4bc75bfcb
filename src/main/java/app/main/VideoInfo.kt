/*
 * Holds a resolved stream URL, plus the optional page title and thumbnail URL that fetchVideoInfo
 * reads.
 */
package app.main

data class VideoInfo(
    val videoUrl: String,
    val title: String?,
    val thumbnailUrl: String?
)
