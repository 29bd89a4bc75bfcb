package app.api

import com.valbelix.app.service.DownloadService
import kotlinx.coroutines.sync.withLock

suspend fun setEntryFalse(service: DownloadService, key: String) {
    // Marks the key false instead of removing it, under the same mutex as setEntryTrue.
    service.mutex.withLock {
        service.activeDownloads[key] = false
    }
}
