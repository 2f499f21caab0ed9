/*
 * Loads the professional's availability settings from the agenda backend. loadAvailabilityWork
 * gets the security tokens and passes them to fetchAvailability, which sends one authenticated GET
 * and converts the availability object into a ProfessionalAvailability. Missing tokens, a non-2xx
 * status, an absent availability object or any thrown exception all result in null.
 */
package br.com.pelbevel.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Network errors and errors from missing required JSON fields are caught here and become null.
 */
internal suspend fun loadAvailabilityWork(context: Context): ProfessionalAvailability? = runCatching {
    val tokens = CloudAuthTokenProvider.tokensOrNull(context) ?: return@runCatching null
    fetchAvailability(tokens)
}.getOrNull()

private fun fetchAvailability(tokens: BackendSecurityTokens): ProfessionalAvailability? {
    val url = "${BuildConfig.CONSISTENCIA_AGENDA_URL.trimEnd('/')}/v1/telehealth/availability"
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.requestMethod = "GET"
    connection.connectTimeout = 8000
    connection.readTimeout = 15000
    connection.setRequestProperty("Accept", "application/json")
    tokens.idToken?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
    tokens.appCheckToken?.let { connection.setRequestProperty("X-Firebase-AppCheck", it) }
    try {
        if (connection.responseCode !in 200..299) return null
        val text = connection.inputStream.bufferedReader().use { it.readText() }
        val result = JSONObject(text)
        // Without an availability object there is nothing to build, so null is returned; missing
        // weekdays, blockedDates or extraDates arrays become empty sets instead.
        val value = result.optJSONObject("availability") ?: return null
        val weekdays = value.optJSONArray("weekdays") ?: JSONArray()
        val blocked = value.optJSONArray("blockedDates") ?: JSONArray()
        val extra = value.optJSONArray("extraDates") ?: JSONArray()
        // startMinutes, endMinutes and durationMinutes are required and throw if absent, while
        // both notice periods default to 2 hours; converting to sets drops duplicate weekdays or
        // dates.
        return ProfessionalAvailability(
            weekdays = (0 until weekdays.length()).map { weekdays.getInt(it) }.toSet(),
            startMinutes = value.getInt("startMinutes"),
            endMinutes = value.getInt("endMinutes"),
            durationMinutes = value.getInt("durationMinutes"),
            blockedDates = (0 until blocked.length()).map { blocked.getString(it) }.toSet(),
            extraDates = (0 until extra.length()).map { extra.getString(it) }.toSet(),
            minimumAdvanceHours = value.optInt("minimumAdvanceHours", 2),
            cancellationNoticeHours = value.optInt("cancellationNoticeHours", 2)
        )
    } finally {
        // This runs on every exit, including early returns and exceptions, so the connection is
        // released before runCatching handles any error.
        connection.disconnect()
    }
}
