// Stand-in for the Firebase SDK's com.google.firebase.firestore.Query, CollectionReference and
// QuerySnapshot: equality filters, ordering (documents lacking an ordered field are left out, as
// Firestore does) and a limit, run over the documents of one collection.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.firebase.finishedTask

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val collectionPath: String,
    private val filters: List<Pair<String, Any?>> = emptyList(),
    private val orders: List<Pair<String, Direction>> = emptyList(),
    private val limit: Long = Long.MAX_VALUE
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun whereEqualTo(field: String, value: Any?) =
        Query(firestore, collectionPath, filters + (field to firestoreValue(value)), orders, limit)

    fun orderBy(field: String, direction: Direction = Direction.ASCENDING) =
        Query(firestore, collectionPath, filters, orders + (field to direction), limit)

    fun limit(limit: Long) = Query(firestore, collectionPath, filters, orders, limit)

    fun get(): Task<QuerySnapshot> = finishedTask {
        // A whole number never equals the same value as a double here (1 and 1.0), while Firestore
        // compares numbers by value.
        val found = firestore.list(collectionPath).filter { (_, data) ->
            filters.all { (field, value) -> field in data && data[field] == value } && orders.all { it.first in data }
        }
        val sorted = found.sortedWith { a, b ->
            orders.firstNotNullOfOrNull { (field, direction) ->
                compareFieldValues(a.second[field], b.second[field]).takeIf { it != 0 }
                    ?.let { if (direction == Direction.DESCENDING) -it else it }
            } ?: 0
        }
        QuerySnapshot(sorted.take(limit.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()).map { (id, data) -> DocumentSnapshot(id, data) })
    }

    private fun compareFieldValues(a: Any?, b: Any?): Int = when {
        a is Long && b is Long -> a.compareTo(b)
        a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
        a is String && b is String -> a.compareTo(b)
        a is Boolean && b is Boolean -> a.compareTo(b)
        else -> typeRank(a) - typeRank(b)
    }

    /**
     * Timestamps rank after strings here, and arrays or maps compare equal among themselves, while
     * Firestore orders both by value.
     */
    private fun typeRank(value: Any?) = when (value) {
        null -> 0
        is Boolean -> 1
        is Number -> 2
        is String -> 3
        else -> 4
    }
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) : Query(firestore, path) {
    fun document(documentPath: String) = DocumentReference(firestore, "$collectionPath/$documentPath")
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)
