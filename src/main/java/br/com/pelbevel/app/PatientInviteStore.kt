/*
 * Keeps one pending invite token in private shared preferences until it is accepted. capture
 * ignores intents whose link does not match the expected scheme, host and convite path. A later
 * capture overwrites the stored token.
 */
package br.com.pelbevel.app

import android.content.Context
import android.content.Intent
import android.net.Uri

internal object PatientInviteStore {
    private const val PREFS = "consistencia_pending_invite"
    private const val KEY = "token"

    fun capture(context: Context, intent: Intent?) {
        val uri: Uri = intent?.data ?: return
        if (uri.scheme != "https" || uri.host != "consistenciapsi.com") return
        if (uri.pathSegments.firstOrNull() != "convite") return
        // The token length bounds of 32 to 128 are the same ones isSecureInviteLink checks.
        val token = uri.pathSegments.getOrNull(1)?.takeIf { it.length in 32..128 } ?: return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, token).apply()
    }

    fun token(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)

    fun hasPending(context: Context): Boolean = !token(context).isNullOrBlank()

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY).apply()
    }
}
