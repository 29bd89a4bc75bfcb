package com.valbelix.app

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * Applies the language chosen in Settings ("Locale.Helper.Selected.Language" in app_settings) to an
 * activity's base context. With no stored choice the context is returned unchanged.
 */
object ContextWrapperCompat {
    fun wrap(context: Context): Context {
        val language = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .getString("Locale.Helper.Selected.Language", null) ?: return context
        val config = Configuration(context.resources.configuration)
        config.setLocale(Locale(language))
        return context.createConfigurationContext(config)
    }
}
