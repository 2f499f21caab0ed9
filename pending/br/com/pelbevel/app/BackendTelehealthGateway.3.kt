package br.com.pelbevel.app

import android.content.Context
import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object BackendTelehealthGateway {

    /**
     * Returns "" on success, "outside" / "reserved" / "pending" for a 409 conflict,
     * and "error" for any other failure.
     */
    suspend fun createRequest(
        context: Context,
        startsAt: Long,
        durationMinutes: Int,
        note: String
    ): String = withContext(Dispatchers.IO) {
        runCatching {
            val tokens = CloudAuthTokenProvider.tokensOrNull(context) ?: return@runCatching "error"
            val endpoint = "${"https://backend.example".trimEnd('/')}/v1/telehealth/requests"
            val body = JSONObject()
                .put("requestedStartAt", startsAt)
                .put("durationMinutes", durationMinutes)
                .put("note", note.take(500))
            val connection = URL(endpoint).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = 8_000
            connection.readTimeout = 15_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            tokens.idToken?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            tokens.appCheckToken?.let { connection.setRequestProperty("X-Firebase-AppCheck", it) }
            try {
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                when (connection.responseCode) {
                    in 200..299 -> ""
                    409 -> {
                        val response = connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use(BufferedReader::readText).orEmpty()
                        when (runCatching { JSONObject(response).optString("error") }.getOrNull()) {
                            "slot_reserved" -> "reserved"
                            "outside_availability" -> "outside"
                            else -> "pending"
                        }
                    }
                    else -> "error"
                }
            } finally {
                connection.disconnect()
            }
        }.getOrDefault("error")
    }

    /**
     * Returns "" on success, or a short status code ("exists", "not_linked", "patient_only",
     * "forbidden", "not_found", "rate_limited", "error") describing the failure.
     */
    suspend fun joinWaitlist(
        context: Context,
        preferences: String
    ): String = withContext(Dispatchers.IO) {
        runCatching {
            val tokens = CloudAuthTokenProvider.tokensOrNull(context) ?: return@runCatching "error"
            val endpoint = "${"https://backend.example".trimEnd('/')}/v1/telehealth/waitlist"
            val body = JSONObject().put("preferences", preferences.trim().take(500))
            val connection = URL(endpoint).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = 8_000
            connection.readTimeout = 15_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            tokens.idToken?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            tokens.appCheckToken?.let { connection.setRequestProperty("X-Firebase-AppCheck", it) }
            try {
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                when (connection.responseCode) {
                    in 200..299 -> ""
                    409 -> "exists"
                    403 -> {
                        val response = connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use(BufferedReader::readText).orEmpty()
                        when (runCatching { JSONObject(response).optString("error") }.getOrNull()) {
                            "professional_not_linked" -> "not_linked"
                            "patient_only" -> "patient_only"
                            else -> "forbidden"
                        }
                    }
                    404 -> "not_found"
                    429 -> "rate_limited"
                    else -> "error"
                }
            } finally {
                connection.disconnect()
            }
        }.getOrDefault("error")
    }
}
