package app.api

import com.valbelix.app.service.DownloadService

suspend fun startDownloadJob(
    service: DownloadService,
    workerId: String,
    url: String,
    filePath: String,
    thumbUrl: String?
) {
    // Passes every argument on unchanged to DownloadService.download.
    DownloadService.download(service = service, workerId, url, filePath, thumbUrl)
}
