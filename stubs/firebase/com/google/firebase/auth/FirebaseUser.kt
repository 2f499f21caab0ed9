// Stand-in for the Firebase SDK's com.google.firebase.auth.FirebaseUser, AuthResult and
// GetTokenResult: a signed-in user keeps its last ID token until it expires or is refreshed.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.firebase.finishedTask
import com.google.firebase.finishedVoidTask

class FirebaseUser internal constructor(private val auth: FirebaseAuth, val uid: String, val email: String?) {
    private var cachedToken: GetTokenResult? = null

    /** The cached token unless [forceRefresh] or expired; a new one carries the current claims. */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = finishedTask {
        synchronized(this) {
            cachedToken?.takeIf { !forceRefresh && it.expiresAt > System.currentTimeMillis() }
                ?: auth.issueToken(uid).also { cachedToken = it }
        }
    }

    fun sendEmailVerification(): Task<Void> = finishedVoidTask { auth.sendEmailVerification(this) }

    /** Deletes this account and, when it is the signed-in one, signs it out. */
    fun delete(): Task<Void> = finishedVoidTask {
        auth.deleteUser(uid)
        if (auth.currentUser?.uid == uid) auth.signOut()
    }
}

class AuthResult internal constructor(val user: FirebaseUser?)

class GetTokenResult internal constructor(val token: String?, val claims: Map<String, Any>, internal val expiresAt: Long)
