/*
 * Asks the backend to delete the signed-in account, returning null on success or a Portuguese
 * message for the user otherwise. On the IO dispatcher it reads the base URL from build config,
 * gets the ID token and optional App Check token, sends an authenticated DELETE and maps the
 * response. Errors inside the request are caught and turned into the generic message.
 */
package br.com.pelbevel.app

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object BackendAccountGateway {
    suspend fun deleteAccount(context: Context): String? = withContext(Dispatchers.IO) {
        val fallback = "Não foi possível excluir a conta."
        val baseUrlValue = BuildConfig.BACKEND_BASE_URL
        // A blank base URL means the service is not configured, so no token lookup or request
        // happens.
        if (baseUrlValue.isBlank()) return@withContext "O serviço de exclusão está indisponível. Tente novamente."
        try {
            // trimEnd keeps a base ending in a slash from producing a double slash before the
            // path.
            val url = "${baseUrlValue.trimEnd('/')}/v1/account/delete"
            val tokens = CloudAuthTokenProvider.tokensOrNull(context)
                ?: return@withContext "Sessão inválida. Entre novamente antes de excluir a conta."
            val idToken = tokens.idToken
                ?: return@withContext "Sessão inválida. Entre novamente antes de excluir a conta."
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.apply {
                requestMethod = "DELETE"
                connectTimeout = 8_000
                readTimeout = 20_000
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Authorization", "Bearer $idToken")
                // The App Check header is sent only when a non-blank token is available.
                tokens.appCheckToken
                    ?.takeIf(String::isNotBlank)
                    ?.let { token -> setRequestProperty("X-Firebase-AppCheck", token) }
            }
            // disconnect runs even when reading the response throws; that exception then reaches
            // the outer catch.
            val (statusCode, text) = try {
                val statusCode = connection.responseCode
                // Success bodies come from inputStream and others from errorStream, which may be
                // null; a missing stream gives empty text.
                statusCode to (if (statusCode in 200..299) connection.inputStream else connection.errorStream)
                    ?.bufferedReader()
                    ?.use { it.readText() }
                    .orEmpty()
            } finally {
                connection.disconnect()
            }
            if (statusCode in 200..299) {
                null
            } else {
                // A blank body is parsed as an empty object, so optString yields empty and the
                // generic message follows; a body that is not JSON throws and lands in the catch.
                val error = JSONObject(text.ifBlank { "{}" }).optString("error")
                if (error == "reauthentication_required") {
                    "Por segurança, saia e entre novamente antes de excluir a conta."
                } else {
                    fallback
                }
            }
        } catch (error: Throwable) {
            // A network failure or a non-JSON body gets the generic message, never the technical text.
            fallback
        }
    }
}
