package app.main

import android.text.Editable
import android.text.TextWatcher
import com.valbelix.app.MainActivity

/** Mode 1: the input's end (clear) icon shows only while the input holds text. */
class UrlTextWatcher(private val activity: MainActivity, private val mode: Int) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        if (mode == 1) activity.binding.urlInputLayout.isEndIconVisible = !s.isNullOrEmpty()
    }
}
