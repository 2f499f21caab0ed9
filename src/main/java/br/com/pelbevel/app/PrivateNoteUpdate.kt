/*
 * Sends an appointment's private note to the backend with an HTTP PUT on the IO dispatcher. It
 * returns true only for a 2xx response. Missing tokens, network errors and any thrown exception
 * all produce false.
 */
package br.com.pelbevel.app

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

suspend fun BackendTelehealthGateway.updatePrivateNote(context: Context, appointmentId: String, note: String): Boolean = withContext(Dispatchers.IO) {
    runCatching {
        // Without tokens the function returns false and no request is made.
        val tokens = CloudAuthTokenProvider.tokensOrNull(context) ?: return@runCatching false
        val cloud = BuildConfig.BACKEND_BASE_URL.trimEnd('/')
        val url = "$cloud/v1/telehealth/appointments/${appointmentId.trim()}/private-note"
        val body = JSONObject().put("text", note.trim().take(3000))
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "PUT"
        connection.connectTimeout = 8000
        connection.readTimeout = 15000
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        // Each auth header is sent only when its token is present.
        tokens.idToken?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        tokens.appCheckToken?.let { connection.setRequestProperty("X-Firebase-AppCheck", it) }
        try {
            connection.outputStream.use { output -> output.write(body.toString().toByteArray(Charsets.UTF_8)) }
            // Reading responseCode completes the request, and only a status from 200 to 299 counts
            // as saved.
            connection.responseCode in 200..299
        } finally {
            connection.disconnect()
        }
    }.getOrDefault(false)
}
