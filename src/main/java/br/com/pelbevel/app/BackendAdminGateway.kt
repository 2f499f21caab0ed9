/*
 * Calls two admin endpoints of a configured backend over HttpURLConnection on the IO dispatcher.
 * One reads today's AI usage figures into AiUsageToday, and the other posts an approve or reject
 * decision for a professional application. Both build the URL from BuildConfig.BACKEND_BASE_URL
 * and take an ID token and an optional App Check token from CloudAuthTokenProvider. Any thrown
 * exception is turned into a null or a message result rather than propagated.
 */
package br.com.pelbevel.app

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object BackendAdminGateway {
    suspend fun loadAiUsage(context: Context): AiUsageToday? = withContext(Dispatchers.IO) {
        // A blank base URL means no backend is configured, so the call returns null without
        // reaching the token provider or the network.
        if (BuildConfig.BACKEND_BASE_URL.isBlank()) return@withContext null
        runCatching {
            val endpoint = BuildConfig.BACKEND_BASE_URL.trimEnd('/') + "/v1/admin/ai-usage/today"
            // Missing tokens, or tokens without an ID token, also end the call with null, the same
            // result as an HTTP failure.
            val tokens = CloudAuthTokenProvider.tokensOrNull(context) ?: return@withContext null
            val idToken = tokens.idToken ?: return@withContext null
            val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 8_000
                readTimeout = 15_000
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Authorization", "Bearer $idToken")
                // The App Check header is added only when a non-blank token is present.
                tokens.appCheckToken?.takeIf { it.isNotBlank() }?.let {
                    setRequestProperty("X-Firebase-AppCheck", it)
                }
            }
            try {
                val code = connection.responseCode
                // Any status outside 200..299 yields null without reading the body, and the
                // finally block still disconnects.
                if (code !in 200..299) return@withContext null
                val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
                // optInt and optString fill absent fields with 0 or an empty string, and
                // budgetStatus with "normal", so a partial body still builds an object. Malformed
                // JSON throws, and getOrNull turns that into null.
                AiUsageToday(
                    day = json.optString("day"),
                    used = json.optInt("used"),
                    globalLimit = json.optInt("globalLimit"),
                    globalRemaining = json.optInt("globalRemaining"),
                    perUserLimit = json.optInt("perUserLimit"),
                    month = json.optString("month"),
                    monthlyUsed = json.optInt("monthlyUsed"),
                    monthlyLimit = json.optInt("monthlyLimit"),
                    monthlyRemaining = json.optInt("monthlyRemaining"),
                    monthlyUsagePercent = json.optInt("monthlyUsagePercent"),
                    budgetStatus = json.optString("budgetStatus", "normal")
                )
            } finally {
                connection.disconnect()
            }
        }.getOrNull()
    }

    /** Returns null when the review succeeded, otherwise an error message. */
    suspend fun reviewProfessional(
        context: Context,
        uid: String,
        approve: Boolean,
        note: String
    ): String? = withContext(Dispatchers.IO) {
        // Here failures return Portuguese messages for the user and null means success, unlike
        // loadAiUsage.
        if (BuildConfig.BACKEND_BASE_URL.isBlank()) return@withContext "O serviço de aprovação está indisponível."
        runCatching {
            val decision = if (approve) "approve" else "reject"
            val endpoint = BuildConfig.BACKEND_BASE_URL.trimEnd('/') + "/v1/admin/professional-applications/$uid/$decision"
            val tokens = CloudAuthTokenProvider.tokensOrNull(context) ?: return@withContext "Sessão administrativa inválida."
            val idToken = tokens.idToken ?: return@withContext "Sessão administrativa inválida."
            // The note is cut to its first 1000 characters before being sent as reviewNote.
            val body = JSONObject().apply { put("reviewNote", note.take(1000)) }.toString()
            val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 8_000
                readTimeout = 15_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Authorization", "Bearer $idToken")
                tokens.appCheckToken?.takeIf { it.isNotBlank() }?.let {
                    setRequestProperty("X-Firebase-AppCheck", it)
                }
            }
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            // Error responses are read from errorStream, which may be null; raw then becomes an
            // empty string.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val raw = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            connection.disconnect()
            // For a failure status, a blank body is parsed as "{}", so a missing "error" field
            // falls back to the generic message. A non-JSON body throws instead, and getOrElse
            // returns that exception's message.
            if (code !in 200..299) JSONObject(raw.ifBlank { "{}" }).optString("error", "Falha administrativa.") else null
        }.getOrElse { it.message ?: "Falha administrativa." }
    }

}
