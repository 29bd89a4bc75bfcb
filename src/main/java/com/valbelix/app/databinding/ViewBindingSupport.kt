package com.valbelix.app.databinding

import android.view.View
import androidx.viewbinding.ViewBindings

/** Looks a required view up below this root, as generated view binding does. */
internal fun <T : View> View.requireChild(id: Int): T =
    ViewBindings.findChildViewById<T>(this, id)
        ?: throw NullPointerException("Missing required view with ID: " + resources.getResourceName(id))
