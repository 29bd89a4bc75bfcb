/*
 * Binds the fullscreen player screen, which holds only its FrameLayout root and the PlayerView.
 */
package com.valbelix.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.media3.ui.PlayerView
import androidx.viewbinding.ViewBinding
import com.valbelix.app.R

/** Views of activity_fullscreen_video. */
class FullscreenVideoBinding private constructor(
    private val rootView: FrameLayout,
    val playerView: PlayerView,
) : ViewBinding {

    /**
     * The root is returned as a FrameLayout, so callers need no cast.
     */
    override fun getRoot(): FrameLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): FullscreenVideoBinding =
            bind(inflater.inflate(R.layout.activity_fullscreen_video, null, false))

        @JvmStatic
        fun bind(root: View): FullscreenVideoBinding = FullscreenVideoBinding(
            root as FrameLayout,
            root.requireChild(R.id.playerView),
        )
    }
}
