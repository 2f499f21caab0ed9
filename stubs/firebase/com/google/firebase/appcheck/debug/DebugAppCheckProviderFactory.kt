// Stand-in for the Firebase SDK's com.google.firebase.appcheck.debug.DebugAppCheckProviderFactory.
package com.google.firebase.appcheck.debug

/**
 * Creates no providers, unlike the SDK's factory.
 */
class DebugAppCheckProviderFactory private constructor() {
    companion object {
        private val instance = DebugAppCheckProviderFactory()

        @JvmStatic
        fun getInstance() = instance
    }
}
