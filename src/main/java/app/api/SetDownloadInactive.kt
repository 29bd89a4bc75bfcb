package app.api

import com.valbelix.app.service.DownloadService
import kotlinx.coroutines.sync.withLock

suspend fun setDownloadInactive(service: DownloadService, fileCode: String) {
    // Marks the key false instead of removing it, under the same mutex as setDownloadActive.
    service.mutex.withLock {
        service.activeDownloads[fileCode] = false
    }
}
