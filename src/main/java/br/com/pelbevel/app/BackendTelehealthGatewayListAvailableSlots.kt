/*
 * Asks the backend for bookable telehealth slots with an authenticated HTTP GET on the IO
 * dispatcher and maps the slots array to TelehealthSlot values. Optional filters become
 * URL-encoded query parameters. Missing tokens, a non-2xx status or any exception give null; a
 * reply without slots gives an empty list.
 */
package br.com.pelbevel.app

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun listAvailableSlotsInternal(
    context: Context,
    patientId: String?,
    date: String?,
    excludeAppointmentId: String,
    excludeRequestId: String
): List<TelehealthSlot>? = withContext(Dispatchers.IO) {
    runCatching {
        val tokens = CloudAuthTokenProvider.tokensOrNull(context) ?: return@runCatching null
        val baseUrl = BuildConfig.CONSISTENCIA_AGENDA_URL
        // Null patientId or date and blank exclusion ids are dropped. A blank patientId or date is
        // still sent, because only null removes those two. For example, patientId "a b" with
        // everything else absent gives "patientId=a+b".
        val query = listOfNotNull(
            patientId?.let { "patientId" to it },
            date?.let { "date" to it },
            excludeAppointmentId.takeIf { it.isNotBlank() }?.let { "excludeAppointmentId" to it },
            excludeRequestId.takeIf { it.isNotBlank() }?.let { "excludeRequestId" to it }
        ).joinToString("&") { (key, value) -> "$key=${URLEncoder.encode(value, "UTF-8")}" }
        // The question mark is added only when at least one parameter remains.
        val url = URL("$baseUrl/v1/telehealth/availability/slots${if (query.isBlank()) "" else "?$query"}")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 8000
            readTimeout = 15000
            setRequestProperty("Accept", "application/json")
            tokens.idToken?.let { setRequestProperty("Authorization", "Bearer $it") }
            tokens.appCheckToken?.let { setRequestProperty("X-Firebase-AppCheck", it) }
        }
        try {
            val status = connection.responseCode
            if (status !in 200..299) {
                return@runCatching null
            }
            val responseText = connection.inputStream.bufferedReader().use { it.readText() }
            val slots = JSONObject(responseText).optJSONArray("slots") ?: JSONArray()
            // All three slot fields are required, so one malformed slot makes the whole call
            // return null.
            List(slots.length()) { index ->
                val item = slots.getJSONObject(index)
                TelehealthSlot(item.getLong("startsAt"), item.getLong("endsAt"), item.getInt("durationMinutes"))
            }
        } finally {
            // The connection is released even when the status check returns early.
            connection.disconnect()
        }
    }.getOrNull()
}
