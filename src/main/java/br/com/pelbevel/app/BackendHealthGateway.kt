/*
 * Asks the backend's ready endpoint on the IO dispatcher whether it is ready and returns the
 * answer as a ServiceHealth. A non-2xx status, any thrown exception or a body that is not valid
 * JSON all give ServiceHealth(false). Otherwise the result comes from the JSON "ready" flag, plus
 * "version" when it is not blank.
 */
package br.com.pelbevel.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object BackendHealthGateway {
    suspend fun check(): ServiceHealth = withContext(Dispatchers.IO) {
        runCatching {
            // Trimming trailing slashes first means a base ending in "/" still yields exactly one
            // slash before "ready".
            val endpoint = "${BuildConfig.BACKEND_BASE_URL.trimEnd('/')}/ready"
            val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 8_000
                readTimeout = 10_000
            }
            try {
                val statusCode = connection.responseCode
                if (statusCode !in 200..299) {
                    return@runCatching ServiceHealth(false)
                }
                val body = connection.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(body)
                ServiceHealth(
                    json.optBoolean("ready", false),
                    json.optString("version").ifBlank { null }
                )
            } finally {
                // Runs on every path, including the early non-2xx return and parse failures.
                connection.disconnect()
            }
        }.getOrDefault(ServiceHealth(false))
    }
}
