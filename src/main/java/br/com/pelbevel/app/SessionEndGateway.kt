/*
 * Ends a telehealth appointment by POSTing an empty JSON body to the backend's end-session
 * endpoint, authenticated with the ID token and, when present, the App Check token. The HTTP
 * status and the response's error field are mapped to a SessionEndResult, and exceptions are
 * caught, so missing configuration, tokens or network problems all come back as a Failure with a
 * Portuguese message.
 */
package br.com.pelbevel.app

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object SessionEndGateway {
    private const val BASE_URL = BuildConfig.BACKEND_BASE_URL

    /**
     * The blocking connection calls run on the IO dispatcher.
     */
    suspend fun endTreatment(context: Context, appointmentId: String): SessionEndResult = withContext(Dispatchers.IO) {
        if (BASE_URL.isBlank()) return@withContext SessionEndResult.Failure("Backend indisponível.")
        val tokens = CloudAuthTokenProvider.tokensOrNull(context)
            ?: return@withContext SessionEndResult.Failure("Sessão inválida.")
        val idToken = tokens.idToken?.takeIf { it.isNotBlank() }
            ?: return@withContext SessionEndResult.Failure("Sessão inválida.")
        // The ID is trimmed and URL-encoded so it stays one path segment; for example, "a/b "
        // becomes "a%2Fb".
        val safeId = URLEncoder.encode(appointmentId.trim(), Charsets.UTF_8.name())
        val url = URL("${BASE_URL.trimEnd('/')}/v1/telehealth/appointments/$safeId/end-session")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 8_000
            readTimeout = 20_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer $idToken")
            tokens.appCheckToken?.takeIf { it.isNotBlank() }?.let { setRequestProperty("X-Firebase-AppCheck", it) }
        }
        try {
            connection.outputStream.use { stream -> stream.write("{}".toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            // Error statuses put their body on errorStream, which can be null; a missing or blank
            // body becomes "{}", so the parse below yields an empty error.
            val body = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty().ifBlank { "{}" }
            val error = runCatching { JSONObject(body).optString("error") }.getOrDefault("")
            when {
                code in 200..299 -> SessionEndResult.Success
                // A specific result needs both the status and the matching error code; a 409 with
                // any other error gets the generic Failure.
                code == 409 && error == "patient_never_joined" -> SessionEndResult.PatientNeverJoined
                code == 409 && error == "appointment_not_ready" -> SessionEndResult.NotReady
                code == 502 && error == "room_close_failed" -> SessionEndResult.Failure("Não foi possível fechar a sala para todos. Tente novamente.")
                else -> SessionEndResult.Failure("Não foi possível encerrar o atendimento.")
            }
        } catch (e: Exception) {
            SessionEndResult.Failure("Não foi possível encerrar o atendimento.")
        } finally {
            connection.disconnect()
        }
    }
}
