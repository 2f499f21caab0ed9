// Stand-in for the Firebase SDK's com.google.firebase.firestore.DocumentReference.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.firebase.finishedTask
import com.google.firebase.finishedVoidTask

class DocumentReference internal constructor(private val firestore: FirebaseFirestore, internal val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String) = CollectionReference(firestore, "$path/$collectionPath")

    fun get(): Task<DocumentSnapshot> = finishedTask { DocumentSnapshot(id, firestore.read(path)) }

    fun set(data: Map<String, Any?>): Task<Void> = finishedVoidTask { firestore.write(listOf(setWrite(data))) }

    /** Fails when the document does not exist. */
    fun update(data: Map<String, Any?>): Task<Void> = finishedVoidTask { firestore.write(listOf(updateWrite(data))) }

    fun update(field: String, value: Any?): Task<Void> = update(mapOf(field to value))

    fun delete(): Task<Void> = finishedVoidTask { firestore.write(listOf(deleteWrite())) }

    @Suppress("UNCHECKED_CAST")
    internal fun setWrite(data: Map<String, Any?>): (MutableMap<String, Map<String, Any?>>) -> Unit =
        { documents -> documents[path] = firestoreValue(data) as Map<String, Any?> }

    /**
     * A dotted key such as "a.b" becomes one top-level field here, while the SDK's update treats
     * it as a nested field path.
     */
    @Suppress("UNCHECKED_CAST")
    internal fun updateWrite(data: Map<String, Any?>): (MutableMap<String, Map<String, Any?>>) -> Unit = { documents ->
        val current = documents[path] ?: throw IllegalStateException("NOT_FOUND: No document to update: $path")
        documents[path] = current + firestoreValue(data) as Map<String, Any?>
    }

    internal fun deleteWrite(): (MutableMap<String, Map<String, Any?>>) -> Unit = { documents -> documents.remove(path) }
}
