/*
 * Calls the backend over HTTP to preview, accept and create patient invites and to end a patient
 * link, and returns each outcome as a Result instead of throwing. preview, accept and
 * endPatientLink all go through the private request helper. That helper runs on the IO dispatcher,
 * attaches the bearer ID token and an optional App Check header, and turns non-2xx replies into
 * failures with user-facing messages chosen by the reply's "error" field. create builds its own
 * POST and succeeds only when the returned "url" passes PatientInviteMessage.isSecureInviteLink.
 */
package br.com.pelbevel.app

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

object PatientInviteGateway {
    private const val API_BASE_URL = BuildConfig.BACKEND_BASE_URL

    /**
     * The ACCEPTED, CANCELLED and EXPIRED statuses throw inside mapCatching, so they become
     * failures. Any other or missing status falls through to parsing the professional.
     */
    suspend fun preview(context: Context, token: String): Result<InviteProfessional> =
        request(context, "/v1/patient-invites/${Uri.encode(token)}", "GET").mapCatching { response ->
            when (response.optString("status")) {
                "ACCEPTED" -> error("Este convite já foi utilizado.")
                "CANCELLED" -> error("Este convite foi cancelado.")
                "EXPIRED" -> error("Este convite expirou. Solicite um novo convite ao profissional.")
            }
            // A reply without a "professional" object throws here, which also becomes a failure.
            val professional = response.getJSONObject("professional")
            // Blank CRP parts are dropped before joining, so region "06" and number "12345" give
            // "06/12345", and a blank region gives just "12345".
            InviteProfessional(
                name = professional.optString("name", "Psicólogo(a)"),
                crp = listOf(professional.optString("crpRegion"), professional.optString("crpNumber"))
                    .filter { it.isNotBlank() }
                    .joinToString("/"),
                verified = professional.optBoolean("verified")
            )
        }

    suspend fun accept(context: Context, token: String): Result<Unit> =
        request(context, "/v1/patient-invites/${Uri.encode(token)}/accept", "POST").map {}

    suspend fun endPatientLink(context: Context, patientId: String? = null): Result<Unit> {
        // With no patientId the body is an empty JSON object.
        val payload = patientId?.let { JSONObject().put("patientId", it).toString() } ?: "{}"
        return request(context, "/v1/patient-links/end", "POST", payload).map {}
    }

    private suspend fun request(context: Context, path: String, method: String, payload: String = "{}"): Result<JSONObject> =
        withContext(Dispatchers.IO) {
            runCatching {
                // Missing tokens fail the call before any connection is opened.
                val tokens = CloudAuthTokenProvider.tokensOrNull(context) ?: error("Sessão inválida. Entre novamente.")
                val connection = (URL(API_BASE_URL.trimEnd('/') + path).openConnection() as HttpURLConnection).apply {
                    requestMethod = method
                    connectTimeout = 8000
                    readTimeout = 15000
                    setRequestProperty("Authorization", "Bearer ${tokens.idToken}")
                    // Only a null App Check token is skipped here, while create also skips a blank
                    // one.
                    tokens.appCheckToken?.let { setRequestProperty("X-Firebase-AppCheck", it) }
                    // Only POST enables output, so a GET sends no body and payload is ignored.
                    if (method == "POST") {
                        doOutput = true
                        setRequestProperty("Content-Type", "application/json")
                    }
                }
                // The body is read before the finally block disconnects, because the streams are
                // unusable after that.
                val (code, body) = try {
                    if (method == "POST") connection.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
                    val code = connection.responseCode
                    val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                    // errorStream can be null, and an absent or blank body becomes "{}". For
                    // example, an empty 204 reply still parses as an empty object.
                    code to stream?.bufferedReader()?.use { it.readText() }.orEmpty().ifBlank { "{}" }
                } finally {
                    connection.disconnect()
                }
                val json = JSONObject(body)
                // The backend's "error" code picks the message, and unknown codes get the generic
                // one.
                if (code !in 200..299) error(
                    when (json.optString("error")) {
                        "invite_expired" -> "Convite expirado."
                        "invite_unavailable" -> "Este convite já foi utilizado."
                        "different_active_professional" -> "Você já possui um profissional vinculado."
                        else -> "Não foi possível processar o convite."
                    }
                )
                json
            }
        }

    suspend fun create(context: Context): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            // Unlike request, create checks for a blank base URL before fetching tokens.
            if (API_BASE_URL.isBlank()) throw IllegalArgumentException("Backend não configurado.")
            val tokens = CloudAuthTokenProvider.tokensOrNull(context) ?: error("Sessão inválida. Entre novamente.")
            val connection = (URL(API_BASE_URL.trimEnd('/') + "/v1/patient-invites").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 8000
                readTimeout = 15000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Authorization", "Bearer ${tokens.idToken}")
                tokens.appCheckToken?.takeIf { it.isNotBlank() }?.let { setRequestProperty("X-Firebase-AppCheck", it) }
            }
            val (code, body) = try {
                connection.outputStream.use { it.write("{}".toByteArray(Charsets.UTF_8)) }
                val code = connection.responseCode
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                // There is no "{}" fallback here, so a blank 2xx body makes JSONObject throw, and
                // runCatching turns that into a failure.
                code to stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            } finally {
                connection.disconnect()
            }
            if (code !in 200..299) error("Não foi possível criar o convite.")
            // The URL is returned only if isSecureInviteLink accepts it. A missing "url" key or a
            // rejected link fails the call.
            JSONObject(body).getString("url").takeIf(PatientInviteMessage::isSecureInviteLink)
                ?: throw IllegalArgumentException("O link de convite recebido não é válido.")
        }
    }
}
