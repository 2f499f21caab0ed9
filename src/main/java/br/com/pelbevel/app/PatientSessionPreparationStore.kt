/*
 * Stores preparation records per patient and session as JSON strings in a private
 * SharedPreferences file. save writes every field under a key built from both ids. load reads that
 * key back and rebuilds the record, or returns null when nothing is stored or the JSON cannot be
 * parsed.
 */
package br.com.pelbevel.app

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

internal object PatientSessionPreparationStore {
    private const val PREFS = "patient_session_preparations_v1"

    /**
     * Joins both ids, so patient "p1" and session "s9" map to the key "p1::s9".
     */
    private fun key(patientId: String, sessionId: String): String = "$patientId::$sessionId"

    fun load(context: Context, patientId: String, sessionId: String): PatientSessionPreparation? {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key(patientId, sessionId), null) ?: return null
        // getString throws when patientId or sessionId is missing, and runCatching turns that into
        // null; a missing note reads as empty text and missing timestamps as 0.
        return runCatching {
            val json = JSONObject(raw)
            val array = json.optJSONArray("topics") ?: JSONArray()
            // Duplicate topics collapse into the set, and blank entries are filtered out
            // afterwards.
            val topics = buildSet {
                for (index in 0 until array.length()) {
                    add(array.optString(index))
                }
            }.filter { it.isNotBlank() }.toSet()
            PatientSessionPreparation(
                patientId = json.getString("patientId"),
                sessionId = json.getString("sessionId"),
                topics = topics,
                note = json.optString("note"),
                createdAt = json.optLong("createdAt"),
                updatedAt = json.optLong("updatedAt")
            )
        }.getOrNull()
    }

    fun save(context: Context, preparation: PatientSessionPreparation) {
        val json = JSONObject()
            .put("patientId", preparation.patientId)
            .put("sessionId", preparation.sessionId)
            .put("topics", JSONArray(preparation.topics.toList()))
            .put("note", preparation.note)
            .put("createdAt", preparation.createdAt)
            .put("updatedAt", preparation.updatedAt)
        // apply commits to disk in the background, so save does not block the caller.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(key(preparation.patientId, preparation.sessionId), json.toString())
            .apply()
    }
}
