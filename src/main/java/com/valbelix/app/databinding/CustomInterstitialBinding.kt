/*
 * Holds the interstitial screen's root and its close button, player and progress bar. inflate
 * builds the layout, and bind wraps a root that already exists.
 */
package com.valbelix.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.media3.ui.PlayerView
import androidx.viewbinding.ViewBinding
import com.google.android.material.button.MaterialButton
import com.valbelix.app.R

/** Views of activity_custom_interstitial. */
class CustomInterstitialBinding private constructor(
    private val rootView: FrameLayout,
    val btnCloseAd: MaterialButton,
    val playerView: PlayerView,
    val progressBarAd: ProgressBar,
) : ViewBinding {

    /**
     * The return type is narrowed to FrameLayout, so callers get the concrete root without a cast.
     */
    override fun getRoot(): FrameLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): CustomInterstitialBinding =
            bind(inflater.inflate(R.layout.activity_custom_interstitial, null, false))

        @JvmStatic
        fun bind(root: View): CustomInterstitialBinding = CustomInterstitialBinding(
            root as FrameLayout,
            root.requireChild(R.id.btnCloseAd),
            root.requireChild(R.id.playerView),
            root.requireChild(R.id.progressBarAd),
        )
    }
}
