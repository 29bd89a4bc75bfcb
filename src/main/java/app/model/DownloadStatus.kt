package app.model

/**
 * The four states a download can report, in declaration order.
 */
enum class DownloadStatus { DOWNLOADING, COMPLETED, FAILED, CANCELLED }
