package br.com.pelbevel.app

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

const val CANCEL_OK = ""
const val CANCEL_DEADLINE_PASSED = "deadline"
const val CANCEL_ERROR = "error"

object BackendTelehealthGateway {

    /**
     * Cancela uma consulta —
     * `POST /v1/telehealth/appointments/{appointmentId}/cancel`.
     *
     * Retorna [CANCEL_OK] em 2xx, [CANCEL_DEADLINE_PASSED] no 409
     * `cancellation_deadline_passed` e [CANCEL_ERROR] em qualquer outra falha.
     *
     * Autenticacao via [CloudAuthTokenProvider] (id token + App Check). A [reason]
     * e aparada para 500 caracteres antes do envio.
     */
    suspend fun cancel(
        context: Context,
        appointmentId: String,
        reason: String,
    ): String {
        return withContext(Dispatchers.IO) {
            try {
                val tokens = CloudAuthTokenProvider.tokensOrNull(context) ?: return@withContext CANCEL_ERROR

                val base = BuildConfig.CONSISTENCIA_AGENDA_URL.trimEnd('/')
                val endpoint = "$base/v1/telehealth/appointments/" +
                    appointmentId.trim() + "/cancel"
                val connection = URL(endpoint).openConnection() as HttpURLConnection

                try {
                    connection.requestMethod = "POST"
                    connection.connectTimeout = 8_000
                    connection.readTimeout = 15_000
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    tokens.idToken?.let {
                        connection.setRequestProperty("Authorization", "Bearer $it")
                    }
                    tokens.appCheckToken?.let {
                        connection.setRequestProperty("X-Firebase-AppCheck", it)
                    }

                    val body = JSONObject()
                        .put("reason", reason.trim().take(500))
                        .toString()
                    connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }

                    when (connection.responseCode) {
                        in 200..299 -> CANCEL_OK
                        409 -> {
                            val errorBody = connection.errorStream
                                ?.bufferedReader(Charsets.UTF_8)
                                ?.use { it.readText() }
                                .orEmpty()
                            if (runCatching { JSONObject(errorBody).optString("error") }
                                    .getOrNull() == "cancellation_deadline_passed"
                            ) CANCEL_DEADLINE_PASSED else CANCEL_ERROR
                        }

                        else -> CANCEL_ERROR
                    }
                } finally {
                    connection.disconnect()
                }
            } catch (_: Throwable) {
                CANCEL_ERROR
            }
        }
    }

    /**
     * Cancela uma demanda — `POST /v1/telehealth/requests/{id}/cancel`.
     * Devolve true em qualquer 2xx; false em qualquer outra coisa.
     */
    suspend fun cancelRequest(context: Context, requestId: String): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                val tokens = CloudAuthTokenProvider.tokensOrNull(context) ?: return@withContext false

                val base = BuildConfig.CONSISTENCIA_AGENDA_URL.trimEnd('/')
                val endpoint = "$base/v1/telehealth/requests/" + requestId.trim() + "/cancel"
                val connection = URL(endpoint).openConnection() as HttpURLConnection

                try {
                    connection.requestMethod = "POST"
                    connection.connectTimeout = 8_000
                    connection.readTimeout = 15_000
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    tokens.idToken?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
                    tokens.appCheckToken?.let {
                        connection.setRequestProperty("X-Firebase-AppCheck", it)
                    }

                    connection.outputStream.use { it.write("{}".toByteArray(Charsets.UTF_8)) }

                    val code = connection.responseCode
                    code in 200..299
                } finally {
                    connection.disconnect()
                }
            } catch (_: Throwable) {
                false
            }
        }
    }

    /**
     * Encerra a lista de espera de uma demanda — POST /v1/telehealth/requests/{id}/close-waitlist.
     * Retorna true em 2xx; false em qualquer outra coisa.
     */
    suspend fun closeWaitlist(context: Context, requestId: String): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                val tokens = CloudAuthTokenProvider.tokensOrNull(context) ?: return@withContext false

                val base = BuildConfig.CONSISTENCIA_AGENDA_URL.trimEnd('/')
                val endpoint = "$base/v1/telehealth/requests/" + requestId.trim() + "/close-waitlist"
                val connection = URL(endpoint).openConnection() as HttpURLConnection

                try {
                    connection.requestMethod = "POST"
                    connection.connectTimeout = 8_000
                    connection.readTimeout = 15_000
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    tokens.idToken?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
                    tokens.appCheckToken?.let {
                        connection.setRequestProperty("X-Firebase-AppCheck", it)
                    }

                    connection.outputStream.use { it.write("{}".toByteArray(Charsets.UTF_8)) }

                    val code = connection.responseCode
                    code in 200..299
                } finally {
                    connection.disconnect()
                }
            } catch (_: Throwable) {
                false
            }
        }
    }
}
