// Stand-in for the Firebase SDK's com.google.firebase.firestore.FirebaseFirestore and
// FirebaseFirestoreSettings: documents kept in memory, per FirebaseApp, by their full path
// ("users/UID/checkIns/ID"), so a sub-collection is every document under a path prefix.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.finishedVoidTask
import java.util.TreeMap

class FirebaseFirestore private constructor() {
    private val documents = TreeMap<String, Map<String, Any?>>()
    private var emulator: Pair<String, Int>? = null

    var firestoreSettings: FirebaseFirestoreSettings = FirebaseFirestoreSettings.Builder().build()

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    /** Runs [function] on a new batch and applies its writes at once: all of them or none. */
    fun runBatch(function: (WriteBatch) -> Unit): Task<Void> =
        finishedVoidTask { write(WriteBatch().also(function).writes) }

    fun useEmulator(host: String, port: Int) {
        emulator = host to port
    }

    internal fun read(path: String): Map<String, Any?>? = synchronized(this) { documents[path] }

    /** The documents directly in the collection at [collectionPath], by id. */
    internal fun list(collectionPath: String): List<Pair<String, Map<String, Any?>>> = synchronized(this) {
        documents.subMap("$collectionPath/", "$collectionPath/\uffff").mapNotNull { (path, data) ->
            path.removePrefix("$collectionPath/").takeIf { '/' !in it }?.let { it to data }
        }
    }

    internal fun write(writes: List<(MutableMap<String, Map<String, Any?>>) -> Unit>) = synchronized(this) {
        val before = TreeMap(documents)
        try {
            writes.forEach { it(documents) }
        } catch (error: Exception) {
            documents.clear()
            documents.putAll(before)
            throw error
        }
    }

    companion object {
        @JvmStatic
        fun getInstance(): FirebaseFirestore = getInstance(FirebaseApp.getInstance())

        @JvmStatic
        fun getInstance(app: FirebaseApp): FirebaseFirestore = app.component(FirebaseFirestore::class.java) { FirebaseFirestore() }
    }
}

class FirebaseFirestoreSettings private constructor(val isPersistenceEnabled: Boolean) {
    class Builder {
        private var persistenceEnabled = true

        fun setPersistenceEnabled(value: Boolean) = apply { persistenceEnabled = value }
        fun build() = FirebaseFirestoreSettings(persistenceEnabled)
    }
}

/** Values as Firestore stores them: whole numbers as Long, other numbers as Double. */
internal fun firestoreValue(value: Any?): Any? = when (value) {
    is Int, is Long, is Short, is Byte -> (value as Number).toLong()
    is Float -> value.toDouble()
    is Map<*, *> -> value.entries.associate { (key, item) -> key.toString() to firestoreValue(item) }
    is Collection<*> -> value.map(::firestoreValue)
    is Array<*> -> value.map(::firestoreValue)
    else -> value
}
