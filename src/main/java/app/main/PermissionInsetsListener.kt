/*
 * MainActivity uses one object for two callbacks. The multi-permission result only logs what was
 * refused. The inset callback pads the root by the system bars.
 */
package app.main

import android.util.Log
import android.view.View
import androidx.activity.result.ActivityResultCallback
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import com.valbelix.app.MainActivity

/**
 * The permission-request result callback and the root's system-bar inset padding of MainActivity.
 */
class PermissionInsetsListener(private val activity: MainActivity) :
    ActivityResultCallback<Map<String, Boolean>>, OnApplyWindowInsetsListener {

    override fun onActivityResult(result: Map<String, Boolean>) {
        // For a result of {A=true, B=false} this gives [B]; denials are only logged, nothing is
        // asked again, and the app goes on.
        val denied = result.filterValues { !it }.keys
        Log.d("MainActivity", "Permissions denied: $denied of ${result.keys}")
    }

    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
        // The insets are returned unconsumed, so child views still receive them.
        return insets
    }
}
