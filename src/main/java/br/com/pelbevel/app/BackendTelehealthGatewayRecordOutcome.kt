/*
 * Sends the outcome of a telehealth appointment as a JSON POST over HttpURLConnection on the IO
 * dispatcher. It fetches the auth tokens first, then configures the connection, writes the body
 * and reads the response code. Once the connection is opened, it is disconnected whether the call
 * succeeds or throws.
 */
package br.com.pelbevel.app

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Registra o desfecho de um atendimento de telessaúde.
 * Retorna true quando o servidor responde com sucesso (2xx); qualquer falha resulta em false.
 */
internal suspend fun BackendTelehealthGateway.recordOutcome(
    context: Context,
    appointmentId: String,
    attended: Boolean,
    professionalNote: String,
    paymentStatus: String = if (attended) "RECEIVABLE" else "CANCELLED",
    amountReceivedCents: Long? = null
): Boolean {
    return withContext(Dispatchers.IO) {
        try {
            // Without tokens the call returns false before any connection is opened.
            val tokens = CloudAuthTokenProvider.tokensOrNull(context) ?: return@withContext false
            val connection =
                (URL(BuildConfig.BACKEND_BASE_URL.trimEnd('/') +
                    "/v1/telehealth/appointments/${appointmentId.trim()}/outcome")
                    .openConnection()) as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                connection.connectTimeout = 8000
                connection.readTimeout = 15000
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // Each auth header is sent only when its token is non-null.
                tokens.idToken?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
                tokens.appCheckToken?.let { connection.setRequestProperty("X-Firebase-AppCheck", it) }
                // attended true maps to COMPLETED and false to NO_SHOW, and the professional note
                // is trimmed and capped at 3000 characters.
                val body = JSONObject()
                    .put("outcome", if (attended) "COMPLETED" else "NO_SHOW")
                    .put("professionalNote", professionalNote.trim().take(3000))
                    .put("paymentStatus", paymentStatus)
                // amountReceivedCents is left out of the body when it is null rather than sent as
                // a null value.
                amountReceivedCents?.let { body.put("amountReceivedCents", it) }
                connection.outputStream.use { os -> os.write(body.toString().toByteArray(Charsets.UTF_8)) }
                // Reading responseCode completes the exchange, so a 201 gives true and a 409 gives
                // false.
                connection.responseCode in 200..299
            } finally {
                connection.disconnect()
            }
        } catch (e: Throwable) {
            false
        }
    }
}
