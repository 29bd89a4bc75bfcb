/*
 * MainActivity finds every view itself and passes it to this constructor. The one exception is the
 * remote upload button, which the binding looks up from the root when it is built. Listeners and
 * runnables reach all these views through activity.binding.
 */
package com.valbelix.app.databinding

import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewbinding.ViewBinding
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.valbelix.app.R

/** Views of activity_main; MainActivity looks them up and builds this binding itself. */
class MainActivityBinding(
    private val rootView: ConstraintLayout,
    val logoImage: ImageView,
    val closeButton: MaterialButton,
    val appBar: AppBarLayout,
    val downloadButton: MaterialButton,
    val helpIcon: ImageView,
    val shareIcon: ImageView,
    val processButton: MaterialButton,
    val openButton: MaterialButton,
    val previewButton: MaterialButton,
    val pasteButton: MaterialButton,
    val progressBar: ProgressBar,
    val toolbar: MaterialToolbar,
    val urlInput: TextInputEditText,
    val urlInputLayout: TextInputLayout,
    val resultCard: MaterialCardView,
    val resultThumbnail: ImageView,
    val resultTitle: TextView,
) : ViewBinding {

    /**
     * This view is resolved once, at construction, from the rootView given. The caller does not
     * supply it like the other views, so the root passed in must contain remote_upload_button.
     */
    val remoteUploadButton: MaterialButton = rootView.requireChild(R.id.remote_upload_button)

    /**
     * The root is returned as a ConstraintLayout rather than the plain View of ViewBinding.
     */
    override fun getRoot(): ConstraintLayout = rootView
}
