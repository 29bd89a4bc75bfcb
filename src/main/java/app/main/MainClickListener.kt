/*
 * One listener class serves every control on the main screen and branches on kind at click time.
 * Controls that need no link, such as opening files, clearing, pasting, closing, help and share,
 * act at once. Watch, process, download and remote upload first need a non-empty link. Remote
 * upload runs as a coroutine and hands its response back on the UI thread. Process picks its
 * handler from the link's host and query.
 */
package app.main

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import app.api.ApiService
import app.api.addRemoteUpload
import app.runnables.UiDispatchRunnable
import com.valbelix.app.MainActivity
import com.valbelix.app.MyFilesActivity
import com.valbelix.app.R
import kotlinx.coroutines.launch

/**
 * The main screen's click handler; kind picks the control: 0 open_button, 1 preview_button,
 * 2 the input's end icon, 3 process_button, 4 paste_button, 5 download_button, 6 close_button,
 * 7 help_icon, 8 share_icon, 9 remote_upload_button.
 */
class MainClickListener(private val activity: MainActivity, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        val binding = activity.binding
        // The input is read and trimmed on every click, so a blank input like "   " becomes "" and
        // is refused below; null text also gives "".
        val url = binding.urlInput.text?.toString()?.trim() ?: ""
        when (kind) {
            0 -> activity.startActivity(Intent(activity, MyFilesActivity::class.java))
            2 -> binding.urlInput.setText("")
            4 -> {
                val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // Only the first clip item is pasted, turned into text by coerceToText; with no
                // primary clip the input keeps its text.
                clipboard.primaryClip?.getItemAt(0)?.coerceToText(activity)?.let { binding.urlInput.setText(it) }
            }
            6 -> activity.resetState()
            7 -> AlertDialog.Builder(activity).setTitle(R.string.help_title)
                .setMessage(R.string.help_message).setPositiveButton(R.string.ok, null).show()
            // The share icon fires the toolbar's action_share menu item, so both share entry
            // points run the same menu handler.
            8 -> binding.toolbar.menu.performIdentifierAction(R.id.action_share, 0)
            else -> {
                // Watch, process and download all need a link in the input.
                if (url.isEmpty()) {
                    Toast.makeText(activity, R.string.enter_url_first, Toast.LENGTH_SHORT).show()
                    // Returning here keeps kinds 1, 3, 5 and 9 from ever running with an empty
                    // link.
                    return
                }
                when (kind) {
                    1 -> {
                        // The page retry count starts at zero for each new watch request, so
                        // UiRunnable's "attempt n of maxRetries" counts from the beginning.
                        activity.pageRetryCount = 0
                        // The button stays disabled while the page loads; UiRunnable kind 2
                        // enables it again once all attempts are used.
                        binding.previewButton.isEnabled = false
                        binding.previewButton.text = activity.getString(R.string.processing)
                        activity.requestPage(url)
                    }
                    9 -> {
                        // The link goes to the user's account with the saved API login and key.
                        val prefs = activity.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                        // Disabling the button stops a second upload from starting while this one
                        // is in flight; missing saved credentials are sent as empty strings.
                        binding.remoteUploadButton.isEnabled = false
                        // The coroutine belongs to the activity's lifecycleScope, so it is
                        // cancelled if the activity is destroyed before the response arrives.
                        activity.lifecycleScope.launch {
                            val response = ApiService().addRemoteUpload(
                                prefs.getString("drararen_api_login", "") ?: "",
                                prefs.getString("drararen_api_key", "") ?: "",
                                url
                            )
                            // The response goes through runOnUiThread so UiDispatchRunnable kind 3
                            // touches the views on the main thread.
                            activity.runOnUiThread(UiDispatchRunnable(3, activity, response))
                        }
                    }
                    3 -> {
                        val uri = Uri.parse(url)
                        if (uri.host == "api.example" && uri.getQueryParameter("server") == "4") {
                            activity.processApiUrl(url)
                        } else {
                            activity.processUrl(url)
                        }
                    }
                    else -> activity.startDownload(url)
                }
            }
        }
    }
}
