package app.drararen

/**
 * Posted by VideoUrlExtractor after a failed attempt: runs the next extraction attempt.
 */
internal class RetryExtractRunnable(
        private val fragment: DrararenFilesFragment,
        private val fileId: String,
        private val pageUrl: String
) : Runnable {
    override fun run() {
        fragment.retryExtract(fileId, pageUrl)
    }
}
