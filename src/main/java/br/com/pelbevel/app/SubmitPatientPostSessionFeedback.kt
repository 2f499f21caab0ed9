/*
 * Posts a patient's post-session ratings and comment for one appointment and reports only whether
 * the backend accepted them. The call runs on the IO dispatcher, and any exception, including a
 * bad URL or network failure, gives false.
 */
package br.com.pelbevel.app

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun BackendTelehealthGateway.submitPatientPostSessionFeedback(
  context: Context,
  appointmentId: String,
  mood: Int,
  anxiety: Int,
  energy: Int,
  tension: Int,
  clarity: Int,
  experienceRating: Int,
  comment: String,
): Boolean = withContext(Dispatchers.IO) {
  runCatching {
    val baseUrl = BuildConfig.BACKEND_BASE_URL
    val auth = CloudAuthTokenProvider.tokensOrNull(context) ?: return@withContext false
    // Encoding the ID keeps characters such as '/' or spaces inside one path segment.
    val safeId = URLEncoder.encode(appointmentId, Charsets.UTF_8.name())
    val endpoint = "${baseUrl.trimEnd('/')}/v1/telehealth/appointments/$safeId/patient-feedback"
    val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
      requestMethod = "POST"
      connectTimeout = 8000
      readTimeout = 15000
      doOutput = true
      setRequestProperty("Content-Type", "application/json; charset=utf-8")
      setRequestProperty("Accept", "application/json")
      // If a token is null, its header is simply left out and the request is still sent.
      auth.idToken?.let { setRequestProperty("Authorization", "Bearer $it") }
      auth.appCheckToken?.let { setRequestProperty("X-Firebase-AppCheck", it) }
    }
    val body = JSONObject().apply {
      put("mood", mood)
      put("anxiety", anxiety)
      put("energy", energy)
      put("tension", tension)
      put("clarity", clarity)
      put("experienceRating", experienceRating)
      // Comments longer than 1000 characters are cut to their first 1000 without any notice.
      put("comment", comment.take(1000))
    }
    try {
      connection.outputStream.use { output ->
        output.write(body.toString().toByteArray(Charsets.UTF_8))
      }
      // Any 2xx counts as success, and the response body is never read.
      connection.responseCode in 200..299
    } finally {
      connection.disconnect()
    }
  }.getOrDefault(false)
}
