/*
 * Fetches the professional's telehealth requests from the agenda backend, optionally limited to a
 * time window. listRequestsWork gets the security tokens and passes them to fetchRequests, which
 * sends one authenticated GET, checks the range echoed back by the server and turns each JSON item
 * into a TelehealthRequest. Missing tokens, a non-2xx status, a range mismatch or any thrown
 * exception all end as null, so callers can tell a failure apart from an empty list.
 */
package br.com.pelbevel.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * runCatching turns any exception thrown below into null, including a JSONException from a
 * required field, so one malformed item discards the whole list.
 */
internal suspend fun listRequestsWork(context: Context, from: Long?, to: Long?): List<TelehealthRequest>? = runCatching {
    val tokens = CloudAuthTokenProvider.tokensOrNull(context) ?: return@runCatching null
    fetchRequests(tokens, from, to)
}.getOrNull()

private fun fetchRequests(tokens: BackendSecurityTokens, from: Long?, to: Long?): List<TelehealthRequest>? {
    val base = BuildConfig.CONSISTENCIA_AGENDA_URL.trimEnd('/')
    // The window is sent only when both bounds are given; from=1000 and to=2000 give
    // ?from=1000&to=2000.
    val query = if (from != null && to != null) "?from=$from&to=$to" else ""
    val connection = URL("$base/v1/telehealth/requests$query").openConnection() as HttpURLConnection
    connection.requestMethod = "GET"
    connection.connectTimeout = 8000
    connection.readTimeout = 15000
    connection.setRequestProperty("Accept", "application/json")
    // Each header is added only when its token is present, and the request is sent either way.
    tokens.idToken?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
    tokens.appCheckToken?.let { connection.setRequestProperty("X-Firebase-AppCheck", it) }
    try {
        // Any status outside 2xx returns null before the body is read.
        if (connection.responseCode !in 200..299) return null
        val text = connection.inputStream.bufferedReader().use { it.readText() }
        val root = JSONObject(text)
        // A response for a different agenda range than the one requested is discarded
        if (from != null && (root.optJSONObject("agendaRange")?.optLong("from") != from || root.optJSONObject("agendaRange")?.optLong("to") != to)) return null
        // A missing requests array gives an empty list rather than null.
        val array = root.optJSONArray("requests") ?: JSONArray()
        return (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            // id and requestedStartAt are read with get and are required; the other fields use opt
            // and fall back to empty strings, 0, 50 minutes or type NEW.
            TelehealthRequest(
                id = item.getString("id"),
                patientId = item.optString("patientId"),
                patientName = item.optString("patientName"),
                requestedStartAt = item.getLong("requestedStartAt"),
                durationMinutes = item.optInt("durationMinutes", 50),
                note = item.optString("note"),
                status = item.optString("status"),
                createdAt = item.optLong("createdAt"),
                updatedAt = item.optLong("updatedAt"),
                type = item.optString("type", "NEW"),
                appointmentId = item.optString("appointmentId"),
                lastAvailabilityNoticeAt = item.optLong("lastAvailabilityNoticeAt"),
                waitlistId = item.optString("waitlistId"),
                meetingUrl = item.optString("meetingUrl"),
                expiresAt = item.optLong("expiresAt")
            )
        }
    } finally {
        connection.disconnect()
    }
}
