package app.drararen

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AdFrequencyLoader(private val fragment: DrararenFilesFragment) {
    /**
     * Suspend function untuk load ad_frequency dari backend
     * Dipanggil dalam coroutine scope untuk menghindari blocking UI thread
     */
    suspend fun load() {
        try {
            // fetch() blocks on the network, so it runs on the IO dispatcher.
            val freq = withContext(Dispatchers.IO) {
                AdFrequencyFetcher(fragment).fetch()
            }
            // On null, the value already in adFrequency is left unchanged.
            if (freq != null) {
                fragment.adFrequency = freq
                Log.d("DrararenFilesFragment", "Ad frequency loaded from backend: $freq")
            } else {
                Log.w("DrararenFilesFragment", "Failed to load ad frequency from backend, using default: ${fragment.adFrequency}")
            }
        } catch (e: Exception) {
            Log.e("DrararenFilesFragment", "Error in loadAdFrequencyFromBackend: ${e.message}", e)
        }
    }
}
