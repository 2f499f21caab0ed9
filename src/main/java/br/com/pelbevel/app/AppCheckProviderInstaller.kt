/*
 * Registers the App Check debug provider for a given Firebase app. Before that, it saves a
 * non-blank configured debug secret into that app's own debug preference store, keyed by the app's
 * persistence key.
 */
package br.com.pelbevel.app

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.appcheck.FirebaseAppCheck
import com.google.firebase.appcheck.debug.DebugAppCheckProviderFactory

internal object AppCheckProviderInstaller {
    private const val SECRET_KEY = "com.google.firebase.appcheck.debug.DEBUG_SECRET"

    fun install(context: Context, app: FirebaseApp) {
        val configuredSecret = "YOUR_APP_CHECK_DEBUG_SECRET".trim()
        // A blank secret skips the write and leaves any stored value in place; the provider
        // factory is installed either way.
        if (configuredSecret.isNotBlank()) {
            context
                // Stores the configured debug secret where the debug provider looks it up.
                .getSharedPreferences(
                    "com.google.firebase.appcheck.debug.store.${app.persistenceKey}",
                    Context.MODE_PRIVATE
                )
                .edit()
                .putString(SECRET_KEY, configuredSecret)
                .apply()
        }

        FirebaseAppCheck
            .getInstance(app)
            .installAppCheckProviderFactory(DebugAppCheckProviderFactory.getInstance())
    }
}
