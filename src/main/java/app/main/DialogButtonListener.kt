package app.main

import android.content.DialogInterface
import com.valbelix.app.MainActivity

/** Mode 0: the exit dialog's exit button closes the app. */
class DialogButtonListener(private val activity: MainActivity, private val mode: Int) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        if (mode == 0) activity.finish()
    }
}
