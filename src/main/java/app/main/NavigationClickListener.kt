package app.main

import android.content.Intent
import android.view.View
import com.valbelix.app.SettingsActivity

/** The main toolbar's navigation icon opens Settings. */
class NavigationClickListener : View.OnClickListener {
    override fun onClick(v: View) {
        v.context.startActivity(Intent(v.context, SettingsActivity::class.java))
    }
}
