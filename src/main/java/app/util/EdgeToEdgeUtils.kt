package app.util

import android.Manifest
import android.view.Window
import androidx.core.view.WindowCompat

object EdgeToEdgeUtils {

    fun setDecorFitsSystemWindows(window: Window, decorFitsSystemWindows: Boolean) =
        WindowCompat.setDecorFitsSystemWindows(window, decorFitsSystemWindows)

    /**
     * From API 33 notifications and video reading are separate permissions; below it the app
     * reads and writes shared storage.
     */
    fun requiredPermissions(): Array<String> =
        if (BuildVersions.isTiramisuOrLater) {
            arrayOf(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_MEDIA_VIDEO)
        } else {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
}
