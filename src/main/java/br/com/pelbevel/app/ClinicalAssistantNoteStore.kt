/*
 * Keeps a per-appointment history of clinical assistant responses in private SharedPreferences.
 * Each history is a JSON array stored under a key built from the trimmed appointment id. Every
 * save puts the newest entry first and keeps at most ten entries.
 */
package br.com.pelbevel.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object ClinicalAssistantNoteStore {
    private const val PREFS = "consistencia_clinical_assistant_notes"

    fun save(context: Context, appointmentId: String, term: String, approach: String, response: ClinicalAssistantResponse) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val key = "appointment_${appointmentId.trim()}"
        // A missing or unreadable value starts a new history instead of making the save fail.
        val current = runCatching { JSONArray(prefs.getString(key, "[]")) }.getOrDefault(JSONArray())
        val next = JSONArray().put(
            JSONObject()
                .put("createdAt", System.currentTimeMillis())
                .put("term", term.take(500))
                .put("approach", approach.take(100))
                .put("suggestion", response.suggestion.take(1200))
                .put("possibleQuestion", response.possibleQuestion.take(1200))
                .put("clinicalDirection", response.clinicalDirection.take(1200)),
        )
        // Copies at most nine older entries after the new one, so with 12 stored the result is the
        // new entry followed by old entries 0 to 8.
        for (index in 0 until minOf(current.length(), 9)) next.put(current.optJSONObject(index))
        prefs.edit().putString(key, next.toString()).apply()
    }
}
