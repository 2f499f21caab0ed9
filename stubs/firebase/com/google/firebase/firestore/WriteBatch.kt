// Stand-in for the Firebase SDK's com.google.firebase.firestore.WriteBatch: writes gathered here are
// applied together by FirebaseFirestore.runBatch.
package com.google.firebase.firestore

class WriteBatch internal constructor() {
    internal val writes = ArrayList<(MutableMap<String, Map<String, Any?>>) -> Unit>()

    fun set(documentRef: DocumentReference, data: Map<String, Any?>) = apply { writes += documentRef.setWrite(data) }

    fun update(documentRef: DocumentReference, data: Map<String, Any?>) = apply { writes += documentRef.updateWrite(data) }

    fun delete(documentRef: DocumentReference) = apply { writes += documentRef.deleteWrite() }
}
