package app.api

import com.valbelix.app.service.DownloadService
import kotlinx.coroutines.sync.withLock

suspend fun setDownloadActive(service: DownloadService, fileCode: String) {
    // Writes under service.mutex, so it never interleaves with setDownloadInactive on the same map.
    service.mutex.withLock {
        service.activeDownloads[fileCode] = true
    }
}
