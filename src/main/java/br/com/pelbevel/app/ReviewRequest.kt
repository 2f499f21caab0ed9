package br.com.pelbevel.app

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Dispara uma ação de revisão em uma solicitação de atendimento: POST
 * `/v1/telehealth/requests/{id}/approve` ou `/reject`, com Authorization Bearer
 * (idToken) + App Check.
 *
 * Corpo de approve: `{ meetingUrl, startsAt?, durationMinutes? }`; reject: `{}`.
 *
 * Retorna `"ok"` em sucesso (2xx) e `"conflict"` em 409. Sem tokens, com outro código
 * ou em qualquer falha devolve `"error"`.
 */
internal suspend fun BackendTelehealthGateway.reviewRequest(
    context: Context,
    requestId: String,
    approve: Boolean,
    meetingUrl: String,
    startsAt: Long? = null,
    durationMinutes: Int? = null
): String = withContext(Dispatchers.IO) {
    try {
        val tokens = CloudAuthTokenProvider.tokensOrNull(context) ?: return@withContext "error"
        val endpoint = BuildConfig.BACKEND_BASE_URL
        val action = if (approve) "approve" else "reject"
        val url = "$endpoint/v1/telehealth/requests/${requestId.trim()}/$action"
        val payload = JSONObject().apply {
            if (approve) {
                put("meetingUrl", meetingUrl.trim())
                if (startsAt != null) put("startsAt", startsAt)
                if (durationMinutes != null) put("durationMinutes", durationMinutes)
            }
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
            connection.outputStream.use { stream ->
                stream.write(payload.toString().toByteArray(Charsets.UTF_8))
            }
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
