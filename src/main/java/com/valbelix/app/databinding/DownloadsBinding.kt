package com.valbelix.app.databinding

import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding

/** Views of fragment_downloads; DownloadsFragment looks them up and builds this binding itself. */
class DownloadsBinding(
    private val rootView: ConstraintLayout,
    val emptyLayout: LinearLayout,
    val recyclerView: RecyclerView,
) : ViewBinding {

    override fun getRoot(): ConstraintLayout = rootView
}
