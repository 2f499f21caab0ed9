// Stand-in for the Firebase SDK's com.google.firebase.FirebaseApp: apps live in this process, each
// holding the in-memory state of its Auth, Firestore and App Check instances.
package com.google.firebase

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

class FirebaseApp private constructor(val name: String, val options: FirebaseOptions) {
    private val instances = ConcurrentHashMap<Class<*>, Any>()

    /** A key unique to this app, for files kept per app. */
    val persistenceKey: String
        get() = encode(name) + "+" + encode(options.applicationId)

    internal fun <T : Any> component(type: Class<T>, create: () -> T): T =
        type.cast(instances.computeIfAbsent(type) { create() })

    private fun encode(text: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(text.toByteArray())

    companion object {
        private const val DEFAULT_APP_NAME = "[DEFAULT]"
        private val apps = LinkedHashMap<String, FirebaseApp>()

        @JvmStatic
        fun getApps(context: Context): List<FirebaseApp> = synchronized(apps) { apps.values.toList() }

        @JvmStatic
        fun getInstance(): FirebaseApp = synchronized(apps) {
            apps[DEFAULT_APP_NAME] ?: throw IllegalStateException(
                "Default FirebaseApp is not initialized in this process. Make sure to call FirebaseApp.initializeApp(Context) first."
            )
        }

        /** Reads the options from the string resources, as the SDK does; null when there are none. */
        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp? = synchronized(apps) {
            apps[DEFAULT_APP_NAME]?.let { return it }
            val resources = context.resources
            fun value(key: String): String? = resources.getIdentifier(key, "string", context.packageName)
                .takeIf { it != 0 }?.let(resources::getString)
            val applicationId = value("google_app_id") ?: return null
            initializeApp(context, FirebaseOptions(applicationId, value("google_api_key"), value("project_id")))
        }

        @JvmStatic
        fun initializeApp(context: Context, options: FirebaseOptions): FirebaseApp = synchronized(apps) {
            check(DEFAULT_APP_NAME !in apps) { "FirebaseApp name $DEFAULT_APP_NAME already exists!" }
            FirebaseApp(DEFAULT_APP_NAME, options).also { apps[DEFAULT_APP_NAME] = it }
        }

        /** Drops every app and, with them, all their Auth, Firestore and App Check state. */
        @JvmStatic
        fun clearInstancesForTest() = synchronized(apps) { apps.clear() }
    }
}

/** A finished Task holding what [block] returns, or the exception it throws. */
internal fun <T> finishedTask(block: () -> T): Task<T> = try {
    Tasks.forResult(block())
} catch (error: Exception) {
    Tasks.forException(error)
}

@Suppress("UNCHECKED_CAST")
internal fun finishedVoidTask(block: () -> Unit): Task<Void> = finishedTask { block(); null } as Task<Void>
