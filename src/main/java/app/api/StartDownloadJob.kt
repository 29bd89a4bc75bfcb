/*
 * Suspending wrapper that passes the service, file code, URL, target path and optional thumbnail
 * URL to DownloadService.download.
 */
package app.api

import com.valbelix.app.service.DownloadService

suspend fun startDownloadJob(
    service: DownloadService,
    fileCode: String,
    url: String,
    filePath: String,
    thumbUrl: String?
) {
    DownloadService.download(service = service, fileCode, url, filePath, thumbUrl)
}
