/*
 * Asks a backend over HTTP whether the live room service is configured, and fetches
 * per-appointment credentials for joining a room. Both suspend functions switch to the IO
 * dispatcher and read the base URL from BuildConfig. They get tokens from CloudAuthTokenProvider
 * before opening the connection, so the headers are set before any request bytes are sent. Every
 * outcome, including HTTP errors and thrown exceptions, is mapped to a status or result value with
 * a user-facing message, so callers never see an exception from here.
 */
package br.com.pelbevel.app

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object LiveKitRoomService {
    /**
     * A blank base URL returns NotConfigured without touching the network. For example, a 200
     * reply with {"configured":true} gives Ready, while a 200 reply with {} gives NotConfigured
     * because optBoolean defaults to false.
     */
    suspend fun checkStatus(context: Context): LiveKitServiceStatus = withContext(Dispatchers.IO) {
        if (BuildConfig.BACKEND_BASE_URL.isBlank()) return@withContext LiveKitServiceStatus.NotConfigured
        try {
            val tokens = CloudAuthTokenProvider.tokensOrNull(context)
                ?: return@withContext LiveKitServiceStatus.Unavailable("Sessão de acesso inválida. Entre novamente.")
            val url = URL("${BuildConfig.BACKEND_BASE_URL}/v1/livekit/status")
            val connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 8000
                readTimeout = 12000
                setRequestProperty("Accept", "application/json")
                // Each auth header is added only when its token is non-null and non-blank;
                // otherwise the request goes out without that header.
                tokens.idToken?.takeIf { it.isNotBlank() }?.let { setRequestProperty("Authorization", "Bearer $it") }
                tokens.appCheckToken?.takeIf { it.isNotBlank() }?.let { setRequestProperty("X-Firebase-AppCheck", it) }
            }
            try {
                val statusCode = connection.responseCode
                // On non-2xx replies errorStream can be null, so the stream is nullable and the
                // text falls back to an empty string.
                val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
                val responseText = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                if (statusCode !in 200..299) {
                    // Only the status code picks the message here; the error body is read but not
                    // inspected.
                    val message = when (statusCode) {
                        401 -> "A sessão expirou. Entre novamente para verificar a Sala."
                        403 -> "Este APK ainda precisa de autorização para verificar a Sala."
                        404 -> "O servidor precisa receber a atualização da Sala Consistência."
                        else -> "Não foi possível verificar a Sala Consistência agora."
                    }
                    LiveKitServiceStatus.Unavailable(message)
                } else {
                    // A 2xx body that is not valid JSON makes JSONObject throw, and the outer
                    // catch turns that into the generic Unavailable.
                    if (JSONObject(responseText).optBoolean("configured", false)) {
                        LiveKitServiceStatus.Ready
                    } else {
                        LiveKitServiceStatus.NotConfigured
                    }
                }
            } finally {
                // Runs on both the success and error paths, and also when JSON parsing throws.
                connection.disconnect()
            }
        } catch (_: Throwable) {
            // Timeouts, connection failures and parse errors all end here with the same generic
            // message.
            LiveKitServiceStatus.Unavailable("Não foi possível verificar a Sala Consistência agora.")
        }
    }

    /**
     * Same guard order as checkStatus, but a blank base URL yields Unavailable rather than a
     * separate not-configured state. The appointment id is trimmed before it is sent.
     */
    suspend fun requestCredentials(context: Context, appointmentId: String): LiveKitAccessResult = withContext(Dispatchers.IO) {
        if (BuildConfig.BACKEND_BASE_URL.isBlank()) {
            return@withContext LiveKitAccessResult.Unavailable("A sala está indisponível no momento.")
        }
        try {
            val tokens = CloudAuthTokenProvider.tokensOrNull(context)
                ?: return@withContext LiveKitAccessResult.Unavailable("Sessão de acesso inválida. Entre novamente.")
            val url = URL("${BuildConfig.BACKEND_BASE_URL}/v1/livekit/token")
            val connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 8000
                readTimeout = 15000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
                tokens.idToken?.takeIf { it.isNotBlank() }?.let { setRequestProperty("Authorization", "Bearer $it") }
                tokens.appCheckToken?.takeIf { it.isNotBlank() }?.let { setRequestProperty("X-Firebase-AppCheck", it) }
            }
            try {
                val body = JSONObject()
                    .put("appointmentId", appointmentId.trim())
                    .toString()
                // The body must be written before responseCode is read, because reading
                // responseCode completes the request.
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }

                val statusCode = connection.responseCode
                val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
                val responseText = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                if (statusCode !in 200..299) {
                    // A missing, empty or non-JSON error body leaves the code blank and selects
                    // the generic message. For example, a 403 reply with
                    // {"error":"appointment_access_denied"} gives the access-denied message.
                    val code = try { JSONObject(responseText).optString("error") } catch (_: Throwable) { "" }
                    val message = when (code) {
                        "appointment_not_found" -> "Não foi possível localizar esta sessão."
                        "appointment_access_denied" -> "Você não tem acesso a esta sala."
                        "appointment_not_active" -> "A Sala Consistência está disponível apenas para sessões confirmadas."
                        "appointment_not_ready" -> "A Sala Consistência ficará disponível no horário agendado."
                        "livekit_not_configured" -> "A sala está indisponível no momento."
                        else -> "Não foi possível iniciar a Sala Consistência."
                    }
                    LiveKitAccessResult.Unavailable(message)
                } else {
                    val json = JSONObject(responseText)
                    // Accepts camelCase or snake_case keys; the camelCase value wins whenever it
                    // is non-blank.
                    val serverUrl = json.optString("serverUrl").ifBlank { json.optString("server_url") }
                    val participantToken = json.optString("participantToken").ifBlank { json.optString("participant_token") }
                    // Both the server URL and the participant token are required. The room name is
                    // optional and becomes an empty string when absent, since optString defaults
                    // to that.
                    if (serverUrl.isBlank() || participantToken.isBlank()) {
                        LiveKitAccessResult.Unavailable("Não foi possível abrir a sala. Tente novamente.")
                    } else {
                        LiveKitAccessResult.Ready(
                            LiveKitRoomCredentials(
                                serverUrl = serverUrl,
                                participantToken = participantToken,
                                roomName = json.optString("roomName")
                            )
                        )
                    }
                }
            } finally {
                // Disconnects after the stream has been fully read, whichever branch produced the
                // result.
                connection.disconnect()
            }
        } catch (_: Throwable) {
            LiveKitAccessResult.Unavailable("Não foi possível iniciar a Sala Consistência.")
        }
    }
}
