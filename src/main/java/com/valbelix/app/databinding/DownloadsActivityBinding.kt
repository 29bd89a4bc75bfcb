/*
 * Wraps the downloads screen's root, toolbar, banner image and list. The view is built either by
 * inflating activity_downloads or by binding a root that already exists.
 */
package com.valbelix.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.google.android.material.appbar.MaterialToolbar
import com.valbelix.app.R

/** Views of activity_downloads. */
class DownloadsActivityBinding private constructor(
    private val rootView: LinearLayout,
    val toolbar: MaterialToolbar,
    val bannerAdView: ImageView,
    val recyclerView: RecyclerView,
) : ViewBinding {

    /**
     * The root is returned as a LinearLayout, narrower than the View type of ViewBinding.
     */
    override fun getRoot(): LinearLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): DownloadsActivityBinding =
            bind(inflater.inflate(R.layout.activity_downloads, null, false))

        @JvmStatic
        fun bind(root: View): DownloadsActivityBinding = DownloadsActivityBinding(
            root as LinearLayout,
            root.requireChild(R.id.toolbar),
            root.requireChild(R.id.bannerAdView),
            root.requireChild(R.id.recyclerView),
        )
    }
}
