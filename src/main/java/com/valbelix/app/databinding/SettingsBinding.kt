/*
 * Holds typed references to every view of the settings layout, so screens read fields instead of
 * calling findViewById each time. The private constructor means every instance comes from bind,
 * which looks up each view once by id. inflate is the usual entry point: it inflates the layout
 * and passes the new tree to bind. getRoot then hands back the root LinearLayout, which the caller
 * gives to setContentView.
 */
package com.valbelix.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textfield.TextInputEditText
import com.valbelix.app.R

/** Views of activity_settings. */
class SettingsBinding private constructor(
    private val rootView: LinearLayout,
    val toolbar: MaterialToolbar,
    val bannerView: ImageView,
    val downloadPathView: TextView,
    val summaryView: TextView,
    val appNameView: TextView,
    val versionView: TextView,
    val fullscreenGroup: RadioGroup,
    val portraitRadio: RadioButton,
    val landscapeRadio: RadioButton,
    val apiLoginInput: TextInputEditText,
    val apiKeyInput: TextInputEditText,
    val primaryButton: MaterialButton,
    val secondaryButton: MaterialButton,
    val languageGroup: RadioGroup,
    val englishRadio: RadioButton,
    val indonesianRadio: RadioButton,
    val statusView: TextView,
    val cardView: MaterialCardView,
    val emailView: TextView,
    val signupView: TextView,
) : ViewBinding {

    /**
     * Returns the same root that bind received and cast, so its type matches the layout's top
     * element.
     */
    override fun getRoot(): LinearLayout = rootView

    companion object {
        /**
         * Inflates with no parent and without attaching, so the caller must attach binding.root
         * itself, for example through setContentView.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater): SettingsBinding =
            bind(inflater.inflate(R.layout.activity_settings, null, false))

        /**
         * The cast fails with ClassCastException unless the layout's root is a LinearLayout. Each
         * requireChild call takes its view type from the constructor parameter in the same
         * position, so a view of another type fails when bind runs. Arguments are positional, so a
         * new view must be added at the matching place in both lists.
         */
        @JvmStatic
        fun bind(root: View): SettingsBinding = SettingsBinding(
            root as LinearLayout,
            root.requireChild(R.id.toolbar),
            root.requireChild(R.id.bannerView),
            root.requireChild(R.id.downloadPathView),
            root.requireChild(R.id.summaryView),
            root.requireChild(R.id.appNameView),
            root.requireChild(R.id.versionView),
            root.requireChild(R.id.fullscreenGroup),
            root.requireChild(R.id.portraitRadio),
            root.requireChild(R.id.landscapeRadio),
            root.requireChild(R.id.apiLoginInput),
            root.requireChild(R.id.apiKeyInput),
            root.requireChild(R.id.primaryButton),
            root.requireChild(R.id.secondaryButton),
            root.requireChild(R.id.languageGroup),
            root.requireChild(R.id.englishRadio),
            root.requireChild(R.id.indonesianRadio),
            root.requireChild(R.id.statusView),
            root.requireChild(R.id.cardView),
            root.requireChild(R.id.emailView),
            root.requireChild(R.id.signupView),
        )
    }
}
