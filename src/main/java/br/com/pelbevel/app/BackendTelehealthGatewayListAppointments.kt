/*
 * Fetches the signed-in user's telehealth appointments from the backend with an authenticated HTTP
 * GET on the IO dispatcher and turns the JSON reply into a list of TelehealthAppointment. Tokens
 * from CloudAuthTokenProvider supply the Authorization and X-Firebase-AppCheck headers. Missing
 * tokens, a non-2xx status, a reply whose range differs from the one asked for, or any thrown
 * exception all give null, so callers can tell failure apart from an empty list.
 */
package br.com.pelbevel.app

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun listAppointmentsInternal(
    context: Context,
    from: Long?,
    to: Long?
): List<TelehealthAppointment>? = withContext(Dispatchers.IO) {
    // runCatching with getOrNull turns network errors, malformed JSON and missing required keys
    // into null.
    runCatching {
        val tokens = CloudAuthTokenProvider.tokensOrNull(context) ?: return@runCatching null
        val baseUrl = BuildConfig.CONSISTENCIA_AGENDA_URL
        // The range is sent only when both bounds are given; with only one bound the request asks
        // for everything.
        val query = if (from != null && to != null) "?from=$from&to=$to" else ""
        val url = URL("$baseUrl/v1/telehealth/appointments$query")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 8000
            readTimeout = 15000
            setRequestProperty("Accept", "application/json")
            // Each header is set only when its token is non-null, so a request may go out with
            // neither header.
            tokens.idToken?.let { setRequestProperty("Authorization", "Bearer $it") }
            tokens.appCheckToken?.let { setRequestProperty("X-Firebase-AppCheck", it) }
        }
        try {
            // Reading responseCode sends the request.
            val status = connection.responseCode
            if (status !in 200..299) {
                return@runCatching null
            }
            val responseText = connection.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(responseText)
            // Drop a response whose agendaRange does not match the requested range.
            if (from != null) {
                val agendaRange = json.optJSONObject("agendaRange")
                // If agendaRange is absent, the safe call yields null, which never equals a
                // non-null from, so the reply is rejected. For example, asking for 1000 to 2000
                // and getting back 1000 to 1999 returns null.
                if (agendaRange?.optLong("from") != from || agendaRange?.optLong("to") != to) return@runCatching null
            }
            // A reply without an appointments array gives an empty list, not null.
            val appointments = json.optJSONArray("appointments") ?: JSONArray()
            val result = mutableListOf<TelehealthAppointment>()
            for (index in 0 until appointments.length()) {
                val item = appointments.getJSONObject(index)
                // Missing feedback fields become 0 or an empty string through the opt getters.
                val feedback = item.optJSONObject("patientPostSessionFeedback")?.let {
                    PatientPostSessionFeedback(
                        mood = it.optInt("mood"),
                        anxiety = it.optInt("anxiety"),
                        energy = it.optInt("energy"),
                        tension = it.optInt("tension"),
                        clarity = it.optInt("clarity"),
                        experienceRating = it.optInt("experienceRating"),
                        comment = it.optString("comment"),
                        submittedAt = it.optLong("submittedAt")
                    )
                }
                // The id, startsAt and endsAt fields are read with throwing getters, so one
                // incomplete item makes the whole call return null instead of skipping that item.
                result.add(
                    TelehealthAppointment(
                        id = item.getString("id"),
                        patientId = item.optString("patientId"),
                        patientName = item.optString("patientName"),
                        patientPhone = item.optString("patientPhone"),
                        startsAt = item.getLong("startsAt"),
                        endsAt = item.getLong("endsAt"),
                        meetingUrl = item.optString("meetingUrl"),
                        status = item.optString("status"),
                        updatedAt = item.optLong("updatedAt"),
                        rescheduledAt = item.optLong("rescheduledAt"),
                        patientConfirmedAt = item.optLong("patientConfirmedAt"),
                        professionalNote = item.optString("professionalNote"),
                        cancellationReason = item.optString("cancellationReason"),
                        cancelledByRole = item.optString("cancelledByRole"),
                        paymentStatus = item.optString("paymentStatus"),
                        patientPostSessionFeedback = feedback
                    )
                )
            }
            result
        } finally {
            // This runs on every exit from the try, including the early null returns.
            connection.disconnect()
        }
    }.getOrNull()
}
