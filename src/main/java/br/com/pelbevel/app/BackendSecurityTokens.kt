/*
 * Pairs an ID token and an App Check token, either of which may be null.
 */
package br.com.pelbevel.app

data class BackendSecurityTokens(
    val idToken: String?,
    val appCheckToken: String?
)
