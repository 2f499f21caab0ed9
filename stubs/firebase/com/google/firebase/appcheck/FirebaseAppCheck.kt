// Stand-in for the Firebase SDK's com.google.firebase.appcheck.FirebaseAppCheck and AppCheckToken:
// once a provider factory is installed, tokens are issued in memory, per FirebaseApp, and kept
// until they expire or a refresh is forced.
package com.google.firebase.appcheck

import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.appcheck.debug.DebugAppCheckProviderFactory
import com.google.firebase.finishedTask
import java.util.UUID

class FirebaseAppCheck private constructor() {
    private var factory: DebugAppCheckProviderFactory? = null
    private var cached: AppCheckToken? = null

    fun installAppCheckProviderFactory(factory: DebugAppCheckProviderFactory) = synchronized(this) {
        this.factory = factory
    }

    fun getAppCheckToken(forceRefresh: Boolean): Task<AppCheckToken> = finishedTask {
        synchronized(this) {
            checkNotNull(factory) { "No AppCheckProvider installed." }
            cached?.takeIf { !forceRefresh && it.expireTimeMillis > System.currentTimeMillis() }
                ?: AppCheckToken(UUID.randomUUID().toString(), System.currentTimeMillis() + 60 * 60 * 1000L).also { cached = it }
        }
    }

    companion object {
        @JvmStatic
        fun getInstance(): FirebaseAppCheck = getInstance(FirebaseApp.getInstance())

        @JvmStatic
        fun getInstance(app: FirebaseApp): FirebaseAppCheck = app.component(FirebaseAppCheck::class.java) { FirebaseAppCheck() }
    }
}

class AppCheckToken internal constructor(val token: String, val expireTimeMillis: Long)
