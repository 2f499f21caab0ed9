/*
 * Keeps each patient's post-session records as a JSON array string in SharedPreferences, with one
 * preferences file per professional. save reads the current list through load, replaces any entry
 * that has the same id, drops old entries and hands the result to persist, which rewrites the
 * whole array under the patient's key. Both load and save return records ordered by updatedAt,
 * newest first.
 */
package br.com.pelbevel.app

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal class ProfessionalPostSessionStore(
    context: Context,
    professionalId: String
) {
    /**
     * The file name uses the hash code of professionalId rather than the id itself, so every store
     * built for the same id reads the same file.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(
        "consistencia_post_session_${professionalId.hashCode()}",
        Context.MODE_PRIVATE
    )

    fun load(patientId: String): List<ProfessionalPostSessionRecord> {
        // Any failure while reading or parsing, such as malformed JSON or a non-object element,
        // makes the whole load return an empty list instead of throwing.
        return runCatching {
            val raw = prefs.getString("patient_$patientId", "[]") ?: "[]"
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    val obj = array.getJSONObject(index)
                    // Missing fields fall back to defaults: a blank id gets a new random UUID,
                    // updatedAt falls back to createdAt and then to the current time, and
                    // attentionMarker falls back to Sem destaque.
                    add(
                        ProfessionalPostSessionRecord(
                            id = obj.optString("id").ifBlank { UUID.randomUUID().toString() },
                            createdAt = obj.optLong("createdAt", System.currentTimeMillis()),
                            updatedAt = obj.optLong("updatedAt", obj.optLong("createdAt", System.currentTimeMillis())),
                            appointmentId = obj.optString("appointmentId"),
                            sessionFocus = obj.optString("sessionFocus"),
                            patientPresentation = obj.optString("patientPresentation"),
                            clinicalHighlight = obj.optString("clinicalHighlight"),
                            nextSessionDirection = obj.optString("nextSessionDirection"),
                            practicalCombination = obj.optString("practicalCombination"),
                            oneLineSummary = obj.optString("oneLineSummary"),
                            observations = obj.optString("observations"),
                            nextSessionReminder = obj.optString("nextSessionReminder"),
                            attentionMarker = obj.optString("attentionMarker", "Sem destaque")
                        )
                    )
                }
            }.sortedByDescending { it.updatedAt }
        }.getOrDefault(emptyList())
    }

    fun save(patientId: String, record: ProfessionalPostSessionRecord): List<ProfessionalPostSessionRecord> {
        val current = load(patientId)
        // Beyond the 20 most recent, only records linked to an appointment are kept
        val merged = (current.filterNot { it.id == record.id } + record)
            .sortedByDescending { it.updatedAt }
            .filterIndexed { index, entry -> index < 20 || entry.appointmentId.isNotBlank() }
        // With 25 merged entries where only indices 20 and 23 carry an appointment id, 22 are
        // persisted.
        persist(patientId, merged)
        return merged
    }

    private fun persist(patientId: String, items: List<ProfessionalPostSessionRecord>) {
        val array = JSONArray()
        items.forEach { item ->
            array.put(
                JSONObject().apply {
                    put("id", item.id)
                    put("appointmentId", item.appointmentId)
                    put("createdAt", item.createdAt)
                    put("updatedAt", item.updatedAt)
                    put("sessionFocus", item.sessionFocus)
                    put("patientPresentation", item.patientPresentation)
                    put("clinicalHighlight", item.clinicalHighlight)
                    put("nextSessionDirection", item.nextSessionDirection)
                    put("practicalCombination", item.practicalCombination)
                    // Only these three text fields are cut to a maximum length when written, so
                    // the list returned by save can still hold the longer text.
                    put("oneLineSummary", item.oneLineSummary.take(1_200))
                    put("observations", item.observations.take(8_000))
                    put("nextSessionReminder", item.nextSessionReminder.take(2_000))
                    put("attentionMarker", item.attentionMarker)
                }
            )
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        prefs.edit().putString("patient_$patientId", array.toString()).apply()
    }
}
