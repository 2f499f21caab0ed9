/*
 * Asks the backend to reschedule a telehealth appointment and reduces the reply to one of four
 * status strings. It runs on the IO dispatcher, fetches the tokens, and POSTs the proposed start,
 * duration and note as JSON. It then classifies the response code and reads the error body only
 * for a 409. Any exception that is thrown becomes "error".
 */
package br.com.pelbevel.app

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Solicita o reagendamento de uma consulta de telessaúde.
 * Retorna "ok" em caso de sucesso; em conflito (409) retorna "reserved", "outside" ou "pending"
 * conforme o código de erro do servidor; nas demais falhas retorna "error".
 */
internal suspend fun BackendTelehealthGateway.requestReschedule(
    context: Context,
    appointmentId: String,
    startsAt: Long,
    durationMinutes: Int,
    note: String
): String {
    return withContext(Dispatchers.IO) {
        try {
            // Missing tokens short-circuit to "error" with no request made.
            val tokens = CloudAuthTokenProvider.tokensOrNull(context) ?: return@withContext "error"
            val connection =
                (URL(BuildConfig.BACKEND_BASE_URL.trimEnd('/') +
                    "/v1/telehealth/appointments/${appointmentId.trim()}/reschedule-request")
                    .openConnection()) as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                connection.connectTimeout = 8000
                connection.readTimeout = 15000
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                tokens.idToken?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
                tokens.appCheckToken?.let { connection.setRequestProperty("X-Firebase-AppCheck", it) }
                // The note is trimmed and limited to 500 characters, the same cap that the
                // waitlist offer applies.
                val body = JSONObject()
                    .put("requestedStartAt", startsAt)
                    .put("durationMinutes", durationMinutes)
                    .put("note", note.trim().take(500))
                connection.outputStream.use { os -> os.write(body.toString().toByteArray(Charsets.UTF_8)) }
                val responseCode = connection.responseCode
                when {
                    responseCode in 200..299 -> "ok"
                    responseCode == 409 -> {
                        // errorStream can be null, so a missing body becomes an empty string,
                        // which the JSONObject constructor then rejects.
                        val errorBody = connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use {
                            it.readText()
                        }.orEmpty()
                        // Corpo inválido é tratado como conflito ainda pendente
                        val errorCode = runCatching {
                            // optString yields an empty string when the error key is absent, which
                            // also falls through to "pending"; for example,
                            // {"error":"schedule_conflict"} maps to "reserved".
                            JSONObject(errorBody).optString("error")
                        }.getOrNull()
                        when (errorCode) {
                            "slot_reserved", "schedule_conflict" -> "reserved"
                            "outside_availability" -> "outside"
                            else -> "pending"
                        }
                    }
                    else -> "error"
                }
            } finally {
                // Disconnect runs after both the success and the conflict handling, because the
                // result is computed inside the try.
                connection.disconnect()
            }
        } catch (e: Throwable) {
            "error"
        }
    }
}
