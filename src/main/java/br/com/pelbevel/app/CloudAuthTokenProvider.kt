/*
 * Gathers the current ID token and App Check token from the cloud repository into one
 * BackendSecurityTokens value.
 */
package br.com.pelbevel.app

import android.content.Context

object CloudAuthTokenProvider {
    suspend fun tokensOrNull(context: Context): BackendSecurityTokens? {
        // If the repository cannot be created, there are no tokens, so both functions return null.
        val repository = FirebaseCloudRepository.createOrNull(context) ?: return null
        return BackendSecurityTokens(
            repository.currentIdToken(),
            repository.currentAppCheckToken()
        )
    }

    suspend fun tokenOrNull(context: Context): String? {
        return tokensOrNull(context)?.idToken
    }
}
