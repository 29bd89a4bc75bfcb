/*
 * Carries out the confirmed delete of a downloaded video for the owner chosen by id. Each branch
 * removes the file from storage when present, drops the cached thumbnail preference keyed by file
 * code, removes the row from the owner's adapter and shows a toast.
 */
package app.main

import android.content.DialogInterface
import android.widget.Toast
import app.model.DownloadItem
import app.drararen.DownloadsFragment
import com.valbelix.app.DownloadsActivity
import com.valbelix.app.R

/**
 * id 0 deletes for DownloadsActivity and 1 for DownloadsFragment.
 */
class DeleteDialogListener(
    private val id: Int,
    private val owner: Any,
    private val payload: Any
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (id) {
            0 -> {
                val activity = owner as DownloadsActivity
                val item = payload as DownloadItem
                val file = item.file
                // A missing or already deleted file is skipped, but the preference and list
                // cleanup still run, so a stale row can be cleared.
                if (file != null && file.exists()) {
                    file.delete()
                }
                val fileCode = item.fileCode
                // The thumbnail key is thumbnail_ followed by the file code; apply writes it
                // asynchronously.
                activity.preferencesManager.prefs.edit().remove("thumbnail_$fileCode").apply()
                activity.adapter.removeItem(fileCode)
                Toast.makeText(activity, activity.getString(R.string.video_deleted), Toast.LENGTH_SHORT).show()
            }
            1 -> {
                val activity = owner as DownloadsFragment
                val item = payload as DownloadItem
                val file = item.file
                if (file != null && file.exists()) {
                    file.delete()
                }
                // The ?. chain skips the thumbnail cleanup when preferences is null instead of
                // throwing.
                activity.preferences?.prefs?.edit()?.remove("thumbnail_${item.fileCode}")?.apply()
                activity.adapter.removeItem(item.fileCode)
                Toast.makeText(activity.requireContext(), activity.getString(R.string.video_deleted), Toast.LENGTH_SHORT).show()
                // Only the fragment branch reloads its list, after the adapter has already dropped
                // the row.
                activity.refreshFileList()
            }
        }
    }
}
