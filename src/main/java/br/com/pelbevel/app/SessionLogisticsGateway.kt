/*
 * Wraps the HTTP calls to a telehealth session-logistics backend: listing or fetching
 * per-appointment logistics state, reading and saving a late-tolerance setting, ending a session
 * for absence, and sending or reviewing an absence message. Every public method goes through
 * request, which runs on the IO dispatcher, attaches the available auth tokens and turns every
 * outcome into a status/body pair. Read methods return null on a non-2xx status or unparsable
 * JSON, while write methods report only whether the status was 2xx. parse turns each logistics
 * JSON object into a SessionLogisticsState, with defaults for missing fields.
 */
package br.com.pelbevel.app

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object SessionLogisticsGateway {
    suspend fun list(context: Context, from: Long? = null, to: Long? = null): Map<String, SessionLogisticsState>? {
        // The range is sent only when both bounds are given; for example, from=100 with to=null
        // requests the unfiltered list.
        val range = if (from != null && to != null) "?from=$from&to=$to" else ""
        val response = request(context, "/v1/telehealth/logistics$range")
        if (response.status !in 200..299) return null
        // Any JSON error, such as a non-object entry that makes getJSONObject throw, makes the
        // whole list null rather than partial.
        return runCatching {
            val json = JSONObject(response.body)
            // A response for a different agenda range than the one requested is discarded.
            if (from != null && (json.optJSONObject("agendaRange")?.optLong("from") != from || json.optJSONObject("agendaRange")?.optLong("to") != to)) return@runCatching null
            // A missing logistics array yields an empty map, which differs from the null returned
            // for failures.
            val items = json.optJSONArray("logistics") ?: JSONArray()
            buildMap<String, SessionLogisticsState> {
                for (index in 0 until items.length()) {
                    val item = parse(items.getJSONObject(index))
                    // Entries with a blank appointmentId are dropped, and a repeated id keeps the
                    // later entry because put overwrites.
                    if (item.appointmentId.isNotBlank()) put(item.appointmentId, item)
                }
            }
        }.getOrNull()
    }

    suspend fun get(context: Context, appointmentId: String): SessionLogisticsState? {
        // The id is URL-encoded so that characters such as slashes cannot add path segments.
        val encoded = java.net.URLEncoder.encode(appointmentId, Charsets.UTF_8.name())
        val response = request(context, "/v1/telehealth/appointments/$encoded/logistics")
        if (response.status !in 200..299) return null
        // The inline return exits get itself, so a body without a logistics object gives null,
        // just like a failed request.
        return runCatching { parse(JSONObject(response.body).optJSONObject("logistics") ?: return null) }.getOrNull()
    }

    suspend fun loadLateToleranceMinutes(context: Context): Int? {
        val response = request(context, "/v1/telehealth/session-settings")
        if (response.status !in 200..299) return null
        // The value 20 is used when the field is absent or not numeric.
        return runCatching { JSONObject(response.body).optInt("lateToleranceMinutes", 20) }.getOrNull()
    }

    suspend fun saveLateToleranceMinutes(context: Context, minutes: Int): Boolean {
        val response = request(context, "/v1/telehealth/session-settings", method = "PUT", payload = JSONObject().put("lateToleranceMinutes", minutes))
        return response.status in 200..299
    }

    suspend fun endByAbsence(context: Context, appointmentId: String): Boolean {
        val encoded = java.net.URLEncoder.encode(appointmentId, Charsets.UTF_8.name())
        val response = request(context, "/v1/telehealth/appointments/$encoded/end-absence", method = "POST", payload = JSONObject())
        return response.status in 200..299
    }

    suspend fun sendAbsenceMessage(context: Context, appointmentId: String, message: String): Boolean {
        val encoded = java.net.URLEncoder.encode(appointmentId, Charsets.UTF_8.name())
        val response = request(
            context,
            "/v1/telehealth/appointments/$encoded/absence-message",
            method = "POST",
            payload = JSONObject().put("message", message.trim().take(1000))
        )
        return response.status in 200..299
    }

    suspend fun reviewAbsenceMessage(context: Context, appointmentId: String): Boolean {
        val encoded = java.net.URLEncoder.encode(appointmentId, Charsets.UTF_8.name())
        val response = request(context, "/v1/telehealth/appointments/$encoded/absence-message/review", method = "POST", payload = JSONObject())
        return response.status in 200..299
    }

    // Any failure (including network errors) is reported as status 0 with an empty body.
    private suspend fun request(context: Context, path: String, method: String = "GET", payload: JSONObject? = null): HttpResult = withContext(Dispatchers.IO) {
        runCatching {
            // Without tokens, no connection is opened and a synthetic 401 is returned, so callers
            // take their non-2xx path.
            val tokens = CloudAuthTokenProvider.tokensOrNull(context) ?: return@runCatching HttpResult(401, "")
            val base = BuildConfig.CONSISTENCIA_AGENDA_URL.trimEnd('/')
            val connection = URL(base + path).openConnection() as HttpURLConnection
            connection.requestMethod = method
            // Timeouts are in milliseconds; a timeout throws and is reported as status 0 by
            // getOrElse.
            connection.connectTimeout = 8000
            connection.readTimeout = 15000
            connection.setRequestProperty("Accept", "application/json")
            // Each auth header is added only when its token is present.
            tokens.idToken?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            tokens.appCheckToken?.let { connection.setRequestProperty("X-Firebase-AppCheck", it) }
            if (payload != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
            try {
                // The body must be written before responseCode is read, because reading it sends
                // the request.
                if (payload != null) connection.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
                val status = connection.responseCode
                // Error responses come from errorStream, which can be null; in that case the body
                // becomes an empty string.
                val stream = if (status in 200..299) connection.inputStream else connection.errorStream
                HttpResult(status = status, body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty())
            } finally { connection.disconnect() }
        }.getOrElse { HttpResult(status = 0, body = "") }
    }

    /**
     * The opt getters never throw on missing keys; absent fields become 0, false or "", except
     * toleranceMinutes, which defaults to 20, and absenceJustificationStatus, which defaults to
     * NONE.
     */
    private fun parse(json: JSONObject): SessionLogisticsState {
        return SessionLogisticsState(
            appointmentId = json.optString("appointmentId"),
            canonicalStatus = json.optString("canonicalStatus"),
            effectiveStatus = json.optString("effectiveStatus"),
            roomAvailable = json.optBoolean("roomAvailable"),
            patientOnline = json.optBoolean("patientOnline"),
            presenceKnown = json.optBoolean("presenceKnown"),
            toleranceMinutes = json.optInt("toleranceMinutes", 20),
            lateMinutes = json.optInt("lateMinutes"),
            toleranceRemainingSeconds = json.optLong("toleranceRemainingSeconds"),
            patientEnteredAt = json.optLong("patientEnteredAt"),
            absenceEndedAt = json.optLong("absenceEndedAt"),
            absenceDelayMinutes = json.optInt("absenceDelayMinutes"),
            absenceReason = json.optString("absenceReason"),
            absenceJustificationStatus = json.optString("absenceJustificationStatus", "NONE"),
            absencePatientMessage = json.optString("absencePatientMessage"),
            absenceMessageAt = json.optLong("absenceMessageAt"),
            absenceMessageReviewedAt = json.optLong("absenceMessageReviewedAt"),
            professionalName = json.optString("professionalName"),
            professionalPhone = json.optString("professionalPhone")
        )
    }

    /**
     * status is 0 when the request threw before any HTTP status was obtained.
     */
    private data class HttpResult(val status: Int, val body: String)
}
