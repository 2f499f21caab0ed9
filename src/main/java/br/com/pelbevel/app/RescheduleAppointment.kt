package br.com.pelbevel.app

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Reagenda um atendimento no backend: envia o novo horário, a duração e o link.
 * Auth como em [reviewRequest] (CloudAuthTokenProvider + App Check).
 *
 * Retorna `"ok"` em sucesso (2xx) e `"conflict"` em 409. Sem tokens, com outro código
 * ou em qualquer falha devolve `"error"`.
 */
internal suspend fun BackendTelehealthGateway.reschedule(
    context: Context,
    appointmentId: String,
    startsAt: Long,
    durationMinutes: Int,
    meetingUrl: String
): String = withContext(Dispatchers.IO) {
    try {
        val tokens = CloudAuthTokenProvider.tokensOrNull(context) ?: return@withContext "error"
        val endpoint = BuildConfig.BACKEND_BASE_URL
        val url = "$endpoint/v1/telehealth/appointments/${appointmentId.trim()}/reschedule"
        val payload = JSONObject().apply {
            put("startsAt", startsAt)
            put("durationMinutes", durationMinutes)
            put("meetingUrl", meetingUrl.trim())
        }
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 8000
            readTimeout = 15000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            tokens.idToken?.let { setRequestProperty("Authorization", "Bearer $it") }
            tokens.appCheckToken?.let { setRequestProperty("X-Firebase-AppCheck", it) }
        }
        try {
            connection.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            when {
                code in 200..299 -> "ok"
                code == HttpURLConnection.HTTP_CONFLICT -> "conflict"
                else -> "error"
            }
        } finally {
            connection.disconnect()
        }
    } catch (_: Throwable) {
        "error"
    }
}
