/*
 * Binds the Drararen files screen: the list, toolbar, login and state layouts and the login
 * button. Unlike the activity bindings, inflate takes a parent, so layout params can come from the
 * fragment's container.
 */
package com.valbelix.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.valbelix.app.R

/** Views of fragment_drararen_files. */
class DrararenFilesBinding private constructor(
    private val rootView: LinearLayout,
    val recyclerView: RecyclerView,
    val toolbar: MaterialToolbar,
    val loginLayout: LinearLayout,
    val stateLayout: LinearLayout,
    val loginButton: MaterialButton,
) : ViewBinding {

    override fun getRoot(): LinearLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): DrararenFilesBinding {
            // Inflating with the parent while attach is false gives the root layout params that
            // fit that parent without adding it yet.
            val root = inflater.inflate(R.layout.fragment_drararen_files, parent, false)
            // The root is added only when asked and a parent exists; a fragment's onCreateView
            // passes false because the fragment manager attaches the view itself.
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(root: View): DrararenFilesBinding = DrararenFilesBinding(
            root as LinearLayout,
            root.requireChild(R.id.recyclerView),
            root.requireChild(R.id.toolbar),
            root.requireChild(R.id.loginLayout),
            root.requireChild(R.id.stateLayout),
            root.requireChild(R.id.loginButton),
        )
    }
}
