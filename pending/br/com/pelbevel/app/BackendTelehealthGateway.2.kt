package br.com.pelbevel.app

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

private const val CONFIRM_TIMEOUT_CONNECT_MS = 8_000
private const val CONFIRM_TIMEOUT_READ_MS = 15_000

private const val CREATE_APPT_TIMEOUT_CONNECT_MS = 8_000
private const val CREATE_APPT_TIMEOUT_READ_MS = 15_000

object BackendTelehealthGateway {

    /**
     * Confirma a participação do paciente em uma consulta via API Cloud Run.
     *
     * @param context Contexto Android para obter tokens de autenticação.
     * @param appointmentId ID da consulta a ser confirmada.
     * @return `true` se a confirmação foi bem-sucedida (status 2xx), `false` caso contrário.
     */
    suspend fun confirmAttendance(context: Context, appointmentId: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val tokens = CloudAuthTokenProvider.tokensOrNull(context) ?: return@withContext false
            val base = "https://telehealth-api.example".trimEnd(*charArrayOf())
            val urlStr = "$base/v1/telehealth/appointments/${appointmentId.trim()}/confirm"
            val connection = URL(urlStr).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = CONFIRM_TIMEOUT_CONNECT_MS
            connection.readTimeout = CONFIRM_TIMEOUT_READ_MS
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            tokens.idToken?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            tokens.appCheckToken?.let { connection.setRequestProperty("X-Firebase-AppCheck", it) }
            try {
                connection.outputStream.use { out ->
                    out.write("{}".toByteArray(Charsets.UTF_8))
                }
                val code = connection.responseCode
                code in 200..299
            } finally {
                connection.disconnect()
            }
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Cria uma nova consulta via API Cloud Run.
     *
     * @param context Contexto Android para obter tokens de autenticação.
     * @param patientId ID do paciente.
     * @param startsAt Timestamp de início da consulta.
     * @param durationMinutes Duração da consulta em minutos.
     * @param meetingUrl URL da sala de reunião.
     * @return Código de resultado: `""` se sucesso, `"conflict"` para HTTP 409, `"error"` nos demais casos.
     */
    suspend fun create(
        context: Context,
        patientId: String,
        startsAt: Long,
        durationMinutes: Int,
        meetingUrl: String
    ): String = withContext(Dispatchers.IO) {
        try {
            val tokens = CloudAuthTokenProvider.tokensOrNull(context) ?: return@withContext "error"
            val base = "https://telehealth-api.example".trimEnd(*charArrayOf())
            val urlStr = "$base/v1/telehealth/appointments"
            val payload = JSONObject().apply {
                put("patientId", patientId)
                put("startsAt", startsAt)
                put("durationMinutes", durationMinutes)
                put("meetingUrl", meetingUrl.trim())
            }
            val connection = URL(urlStr).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = CREATE_APPT_TIMEOUT_CONNECT_MS
            connection.readTimeout = CREATE_APPT_TIMEOUT_READ_MS
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            tokens.idToken?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            tokens.appCheckToken?.let { connection.setRequestProperty("X-Firebase-AppCheck", it) }
            try {
                connection.outputStream.use { out ->
                    out.write(payload.toString().toByteArray(Charsets.UTF_8))
                }
                val code = connection.responseCode
                when {
                    code in 200..299 -> ""
                    code == 409 -> "conflict"
                    else -> "error"
                }
            } finally {
                connection.disconnect()
            }
        } catch (_: Throwable) {
            "error"
        }
    }
}
