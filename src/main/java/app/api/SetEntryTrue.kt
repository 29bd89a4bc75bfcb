package app.api

import com.valbelix.app.service.DownloadService
import kotlinx.coroutines.sync.withLock

suspend fun setEntryTrue(service: DownloadService, key: String) {
    // Writes under service.mutex, so it never interleaves with setEntryFalse on the same map.
    service.mutex.withLock {
        service.activeDownloads[key] = true
    }
}
