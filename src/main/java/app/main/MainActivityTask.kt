/*
 * A Runnable that carries a text value and an integer action code and, when run, drives the
 * activity's next step for that text. Codes 0 and 1 reset the process button and resubmit the text
 * through processUrl. The failure codes schedule a fresh task on mainHandler after
 * retryDelayMillis, and the retry codes call requestLink or requestPage. It reads and writes
 * activity views, so it has to run on the UI thread.
 */
package app.main

import android.widget.Toast
import androidx.core.view.isVisible
import com.valbelix.app.MainActivity
import com.valbelix.app.R

class MainActivityTask(
    private val activity: MainActivity,
    private val text: String,
    private val action: Int
) : Runnable {

    override fun run() {
        val s = text
        when (action) {
            0 -> {
                activity.binding.urlInput.setText(s)
                activity.binding.processButton.isEnabled = true
                activity.binding.processButton.setText(activity.getString(R.string.get_link))
                activity.processUrl(s)
            }
            1 -> {
                activity.binding.processButton.isEnabled = true
                activity.binding.processButton.setText(activity.getString(R.string.get_link))
                activity.binding.progressBar.isVisible = false

                // Unlike code 0, this path also hides the progress bar and shows a short error
                // toast before processUrl runs again with the same text.
                Toast.makeText(activity, activity.getString(R.string.error_redirect, "Redirect error"), Toast.LENGTH_SHORT).show()
                activity.processUrl(s)
            }
            // Actions 2-4 (download failures) and 8-10 (watch failures) post a delayed task that
            // retries the same flow: 5-7 run requestLink, 11-13 requestPage.
            2 -> {
                activity.mainHandler.postDelayed(MainActivityTask(activity, s, 5), activity.retryDelayMillis)
            }
            3 -> {
                activity.mainHandler.postDelayed(MainActivityTask(activity, s, 7), activity.retryDelayMillis)
            }
            4 -> {
                activity.mainHandler.postDelayed(MainActivityTask(activity, s, 6), activity.retryDelayMillis)
            }
            5, 6, 7 -> {
                activity.requestLink(s)
            }
            8 -> {
                activity.mainHandler.postDelayed(MainActivityTask(activity, s, 13), activity.retryDelayMillis)
            }
            9 -> {
                activity.mainHandler.postDelayed(MainActivityTask(activity, s, 11), activity.retryDelayMillis)
            }
            10 -> {
                activity.mainHandler.postDelayed(MainActivityTask(activity, s, 12), activity.retryDelayMillis)
            }
            else -> {
                // Any code not listed above ends here, including the retry codes 11, 12 and 13,
                // and calls requestPage.
                activity.requestPage(s)
            }
        }
    }
}
