/*
 * Saves a professional's availability to the backend with an authenticated PUT and turns the
 * outcome into a short status string. It first checks the configured base URL and the auth tokens,
 * then builds a JSON body, sends it, and maps the HTTP code to "ok" or a named failure. Any
 * exception thrown along the way, from URL parsing to reading the response, becomes "error".
 */
package br.com.pelbevel.app

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

suspend fun BackendTelehealthGateway.saveAvailability(
  context: Context,
  availability: ProfessionalAvailability,
): String = withContext(Dispatchers.IO) {
  runCatching {
    val baseUrl = BuildConfig.BACKEND_BASE_URL
    // Returns before any token lookup or network work when no backend URL is set.
    if (baseUrl.isBlank()) return@withContext "not_configured"
    val auth = CloudAuthTokenProvider.tokensOrNull(context)
      ?: return@withContext "unauthorized"
    if (auth.idToken.isNullOrBlank()) return@withContext "unauthorized"
    val body = JSONObject().apply {
      // Sorting the collections gives the body the same list order no matter how the sets or lists
      // were filled.
      put("weekdays", JSONArray(availability.weekdays.sorted()))
      put("startMinutes", availability.startMinutes)
      put("endMinutes", availability.endMinutes)
      put("durationMinutes", availability.durationMinutes)
      put("blockedDates", JSONArray(availability.blockedDates.sorted()))
      put("extraDates", JSONArray(availability.extraDates.sorted()))
      put("minimumAdvanceHours", availability.minimumAdvanceHours)
      put("cancellationNoticeHours", availability.cancellationNoticeHours)
    }
    // Trimming makes a base URL that ends in '/' still give exactly one slash before "v1".
    val endpoint = "${baseUrl.trimEnd('/')}/v1/telehealth/availability"
    val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
      requestMethod = "PUT"
      connectTimeout = 8000
      readTimeout = 15000
      doOutput = true
      setRequestProperty("Content-Type", "application/json; charset=utf-8")
      setRequestProperty("Authorization", "Bearer ${auth.idToken}")
      auth.appCheckToken
        ?.takeIf { it.isNotBlank() }
        ?.let { setRequestProperty("X-Firebase-AppCheck", it) }
    }
    try {
      connection.outputStream.use { stream ->
        stream.write(body.toString().toByteArray(Charsets.UTF_8))
      }
      val code = connection.responseCode
      val success = code in 200..299
      val errorText = if (success) {
        ""
      } else {
        // When the error stream is null, this falls back to "", so the JSON parse below fails and
        // errorCode stays "".
        connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
      }
      val errorCode = runCatching { JSONObject(errorText).optString("error") }.getOrDefault("")
      when {
        success -> "ok"
        code == 400 -> "invalid"
        // A 401 whose body is, for example, {"error":"app_check_missing"} maps to
        // "app_check_required". This branch has to stay above the plain 401 branch, or it would
        // never match.
        code == 401 && errorCode.contains("app_check", ignoreCase = true) -> "app_check_required"
        code == 401 -> "unauthorized"
        code == 403 -> "forbidden"
        code == 404 -> "not_found"
        code == 429 -> "rate_limited"
        else -> "error"
      }
    } finally {
      connection.disconnect()
    }
  }.getOrDefault("error")
}
