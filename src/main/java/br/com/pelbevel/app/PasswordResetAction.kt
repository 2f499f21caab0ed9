/*
 * Pulls a password-reset code from an https link, either directly or from one nested link carried
 * in its link or deep_link_id parameter.
 */
package br.com.pelbevel.app

import android.net.Uri
import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

internal data class PasswordResetAction(val code: String) {
    companion object {
        fun from(uri: Uri?): PasswordResetAction? = fromUrl(uri?.toString())

        internal fun fromUrl(url: String?): PasswordResetAction? = fromUrl(url, 0)

        private fun fromUrl(url: String?, depth: Int): PasswordResetAction? {
            // Only the outer link and one nested level are read; null, unparsable or non-https
            // input yields null.
            if (depth > 1) return null
            val locator = runCatching { URI(url ?: return null) }.getOrNull() ?: return null
            if (locator.scheme != "https") return null
            // Parts lacking '=' are dropped, a repeated key keeps its last value, and a bad
            // percent escape makes the whole result null.
            val query = runCatching {
                (locator.rawQuery ?: "").split('&').mapNotNull { part ->
                    val pair = part.split('=', limit = 2)
                    if (pair.size != 2) return@mapNotNull null
                    URLDecoder.decode(pair[0], StandardCharsets.UTF_8) to
                        URLDecoder.decode(pair[1], StandardCharsets.UTF_8)
                }.toMap()
            }.getOrNull() ?: return null

            if (query["mode"] == "resetPassword")
                // E.g. mode=resetPassword&oobCode=%20abc gives code abc; a blank or missing code
                // returns null without trying nested links.
                return query["oobCode"]?.trim()?.takeIf { it.isNotEmpty() }?.let(::PasswordResetAction)
            // A wrapping link carries the actual action in a nested parameter; follow it one level deep.
            return fromUrl(query["link"] ?: query["deep_link_id"], depth + 1)
        }
    }
}
