package app.settings

import android.content.Context
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.api.ApiService
import app.api.testCredentials
import com.valbelix.app.R
import com.valbelix.app.SettingsActivity
import kotlinx.coroutines.launch

/**
 * Kind 0 saves the API login and key after checking them with the API; any other kind logs out by
 * clearing them with the account details.
 */
class SettingsClickListener(private val activity: SettingsActivity, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        val prefs = activity.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        when (kind) {
            0 -> {
                val login = activity.binding.apiLoginInput.text?.toString() ?: ""
                val key = activity.binding.apiKeyInput.text?.toString() ?: ""
                if (login.isEmpty() || key.isEmpty()) {
                    Toast.makeText(activity, activity.getString(R.string.api_status_initial), Toast.LENGTH_SHORT).show()
                    return
                }
                // testCredentials runs its request on Dispatchers.IO and returns here on the main thread.
                activity.lifecycleScope.launch {
                    val response = ApiService().testCredentials(login, key)
                    val account = response.data
                    val validated = response.isSuccess && account != null
                    // A null email or signup date removes the stored one.
                    prefs.edit()
                        .putString("drararen_api_login", login)
                        .putString("drararen_api_key", key)
                        .putBoolean("drararen_api_validated", validated)
                        .putString("drararen_account_email", account?.email)
                        .putString("drararen_account_signup_at", account?.signupAt)
                        .apply()
                    activity.updateAccountStatus(login, key, validated, account)
                }
            }
            else -> {
                prefs.edit()
                    .remove("drararen_api_login")
                    .remove("drararen_api_key")
                    .remove("drararen_api_validated")
                    .remove("drararen_account_email")
                    .remove("drararen_account_signup_at")
                    .apply()
                activity.binding.apiLoginInput.setText("")
                activity.binding.apiKeyInput.setText("")
                activity.updateAccountStatus("", "", false, null)
            }
        }
    }
}
