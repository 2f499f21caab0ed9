/*
 * Keeps patient-to-professional sharing authorizations in one SharedPreferences file shared by all
 * users. Every public method loads the full list first. save and revokePatient then filter that
 * list and write the whole array back, so a patient keeps at most one authorization as long as
 * entries arrive through save.
 */
package br.com.pelbevel.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

internal class LocalSharingRepository(context: Context) {
    private val prefs = context.getSharedPreferences("consistencia_sharing_demo", Context.MODE_PRIVATE)

    fun forPatient(patientId: String): SharingAuthorization? = load().firstOrNull { it.patientId == patientId }

    fun forProfessional(professionalId: String): List<SharingAuthorization> =
        load().filter { it.professionalId == professionalId }

    fun save(item: SharingAuthorization) {
        // Dropping any entry with the same patientId before appending makes this a replace. For
        // example, sharing with professional A and then with B leaves only B.
        persist(load().filterNot { it.patientId == item.patientId } + item)
    }

    fun revokePatient(patientId: String) {
        persist(load().filterNot { it.patientId == patientId })
    }

    /**
     * A parse error gives an empty list, and the next save or revokePatient then overwrites the
     * stored array with that result. Missing share flags load as true. A missing createdAt takes
     * the current time on each load until the entry is saved again.
     */
    private fun load(): List<SharingAuthorization> = runCatching {
        val array = JSONArray(prefs.getString("authorizations", "[]") ?: "[]")
        (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            SharingAuthorization(
                patientId = item.getString("patientId"),
                professionalId = item.getString("professionalId"),
                shareSummary = item.optBoolean("shareSummary", true),
                shareTrends = item.optBoolean("shareTrends", true),
                shareGoals = item.optBoolean("shareGoals", true),
                createdAt = item.optLong("createdAt", System.currentTimeMillis()),
                patientDisplayName = item.optString("patientDisplayName"),
                professionalDisplayName = item.optString("professionalDisplayName"),
                professionalCode = item.optString("professionalCode")
            )
        }
    }.getOrDefault(emptyList())

    private fun persist(items: List<SharingAuthorization>) {
        val array = JSONArray()
        items.forEach { item ->
            array.put(JSONObject().apply {
                put("patientId", item.patientId)
                put("professionalId", item.professionalId)
                put("shareSummary", item.shareSummary)
                put("shareTrends", item.shareTrends)
                put("shareGoals", item.shareGoals)
                put("createdAt", item.createdAt)
                put("patientDisplayName", item.patientDisplayName)
                put("professionalDisplayName", item.professionalDisplayName)
                put("professionalCode", item.professionalCode)
            })
        }
        prefs.edit().putString("authorizations", array.toString()).apply()
    }
}
