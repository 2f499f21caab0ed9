/*
 * Wraps telehealth backend calls as suspend functions that return status strings, booleans or
 * nullable lists. Each POST method first asks CloudAuthTokenProvider for tokens and returns its
 * failure value if none come back. It then builds the endpoint from a BuildConfig base URL, adds
 * the id token as a Bearer header and the App Check token as its own header when present, writes a
 * UTF-8 JSON body, and maps the HTTP status (for some codes, also the JSON "error" field of the
 * error body) to a result. Once opened, each connection is disconnected in a finally block, and
 * thrown exceptions become the method's generic failure value.
 */
package br.com.pelbevel.app

import android.content.Context
import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Result codes of cancel, which hold the same "ok"/"error" spellings that create and
 * postJsonResult write as literals.
 */
const val CANCEL_OK = "ok"
/**
 * Chosen only when a 409 response carries error "cancellation_deadline_passed"; any other 409
 * yields CANCEL_ERROR.
 */
const val CANCEL_DEADLINE_PASSED = "deadline"
const val CANCEL_ERROR = "error"

/**
 * Timeouts for confirmAttendance: 8 s to connect and 15 s to read, the same pair the other methods
 * write as literals.
 */
private const val CONFIRM_TIMEOUT_CONNECT_MS = 8_000
private const val CONFIRM_TIMEOUT_READ_MS = 15_000

/**
 * Timeouts for create, the same 8 s connect and 15 s read pair.
 */
private const val CREATE_APPT_TIMEOUT_CONNECT_MS = 8_000
private const val CREATE_APPT_TIMEOUT_READ_MS = 15_000

/**
 * Holds no fields; each call opens its own connection, so calls share no state through this
 * object.
 */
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
        // Moves the blocking HttpURLConnection work onto the IO dispatcher; return@withContext
        // leaves early with CANCEL_ERROR when no tokens are available, before any network call.
        return withContext(Dispatchers.IO) {
            try {
                val tokens = CloudAuthTokenProvider.tokensOrNull(context) ?: return@withContext CANCEL_ERROR

                // trimEnd('/') keeps a base that ends in a slash from producing "//v1" once the
                // path is appended.
                val base = BuildConfig.CONSISTENCIA_AGENDA_URL.trimEnd('/')
                // The id is trimmed of surrounding whitespace and then placed as a single path
                // segment.
                val endpoint = "$base/v1/telehealth/appointments/" +
                    appointmentId.trim() + "/cancel"
                val connection = URL(endpoint).openConnection() as HttpURLConnection

                try {
                    connection.requestMethod = "POST"
                    connection.connectTimeout = 8_000
                    connection.readTimeout = 15_000
                    // doOutput must be true before outputStream is requested, otherwise writing
                    // the body throws.
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    // Each header is added only when its token is non-null, so a request may carry
                    // neither, one or both.
                    tokens.idToken?.let {
                        connection.setRequestProperty("Authorization", "Bearer $it")
                    }
                    tokens.appCheckToken?.let {
                        connection.setRequestProperty("X-Firebase-AppCheck", it)
                    }

                    // The reason is trimmed and then cut to 500 characters; for example, a
                    // 620-character reason sends only its first 500.
                    val body = JSONObject()
                        .put("reason", reason.trim().take(500))
                        .toString()
                    // Closing the output stream finishes the body; responseCode afterwards waits
                    // up to the read timeout for the server's reply.
                    connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }

                    // Only 2xx and 409 are told apart; 401, 500 or any other status fall through
                    // to CANCEL_ERROR.
                    when (connection.responseCode) {
                        in 200..299 -> CANCEL_OK
                        409 -> {
                            // For a 409 the body comes from errorStream, which can be null;
                            // orEmpty turns that into "", which then fails JSON parsing.
                            val errorBody = connection.errorStream
                                ?.bufferedReader(Charsets.UTF_8)
                                ?.use { it.readText() }
                                .orEmpty()
                            // runCatching absorbs malformed JSON: getOrNull then gives null, which
                            // never equals the marker, so an unreadable 409 body maps to
                            // CANCEL_ERROR.
                            if (runCatching { JSONObject(errorBody).optString("error") }
                                    .getOrNull() == "cancellation_deadline_passed"
                            ) CANCEL_DEADLINE_PASSED else CANCEL_ERROR
                        }

                        else -> CANCEL_ERROR
                    }
                } finally {
                    // Runs on success and when writing or reading throws; the outer catch then
                    // turns that exception into CANCEL_ERROR.
                    connection.disconnect()
                }
            } catch (_: Throwable) {
                // Catching Throwable means token, URL, IO and JSON failures all report as the same
                // CANCEL_ERROR.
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
                // No tokens means false with no request sent.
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

                    // The body is an empty JSON object; the endpoint gets no fields, only the id
                    // in the path.
                    connection.outputStream.use { it.write("{}".toByteArray(Charsets.UTF_8)) }

                    // Only the status decides the result; the response body is never read, and 4xx
                    // and 5xx both give false.
                    connection.responseCode in 200..299
                } finally {
                    connection.disconnect()
                }
            } catch (_: Throwable) {
                // Any exception, including timeouts from the 8 s and 15 s limits, reports false
                // like a non-2xx status.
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
                // No tokens means false before the endpoint is built.
                val tokens = CloudAuthTokenProvider.tokensOrNull(context) ?: return@withContext false

                val base = BuildConfig.CONSISTENCIA_AGENDA_URL.trimEnd('/')
                // Same shape as cancelRequest but ends in close-waitlist; the id is trimmed before
                // insertion.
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

                    // true only for 200..299; for example, a 409 or 404 gives false, the same as a
                    // network failure.
                    connection.responseCode in 200..299
                } finally {
                    connection.disconnect()
                }
            } catch (_: Throwable) {
                false
            }
        }
    }

    /**
     * Confirma a participação do paciente em uma consulta via API Cloud Run.
     *
     * @param context Contexto Android para obter tokens de autenticação.
     * @param appointmentId ID da consulta a ser confirmada.
     * @return `true` se a confirmação foi bem-sucedida (status 2xx), `false` caso contrário.
     */
    suspend fun confirmAttendance(context: Context, appointmentId: String): Boolean = withContext(Dispatchers.IO) {
        try {
            // No tokens means false with no request sent.
            val tokens = CloudAuthTokenProvider.tokensOrNull(context) ?: return@withContext false
            val base = BuildConfig.CONSISTENCIA_AGENDA_URL
            // The trimmed id is interpolated between the appointments path and "/confirm".
            val urlStr = "$base/v1/telehealth/appointments/${appointmentId.trim()}/confirm"
            val connection = URL(urlStr).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = CONFIRM_TIMEOUT_CONNECT_MS
            connection.readTimeout = CONFIRM_TIMEOUT_READ_MS
            // doOutput is set because the empty "{}" body below is written through outputStream.
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            tokens.idToken?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            tokens.appCheckToken?.let { connection.setRequestProperty("X-Firebase-AppCheck", it) }
            try {
                connection.outputStream.use { out ->
                    out.write("{}".toByteArray(Charsets.UTF_8))
                }
                // The response body is not read; the status range alone gives the Boolean.
                connection.responseCode in 200..299
            } finally {
                connection.disconnect()
            }
        } catch (_: Throwable) {
            // Exceptions from setup, writing or reading all become false.
            false
        }
    }

    /**
     * Cria uma nova consulta via API Cloud Run.
     *
     * @param context Contexto Android para obter tokens de autenticação.
     * @param patientId ID do paciente.
     * @param startsAt Timestamp de início da consulta.
     * @param durationMinutes Duração da consulta em minutos.
     * @param meetingUrl URL da sala de reunião.
     * @return Código de resultado: `"ok"` se sucesso, `"conflict"` para HTTP 409, `"error"` nos demais casos.
     */
    suspend fun create(
        context: Context,
        patientId: String,
        startsAt: Long,
        durationMinutes: Int,
        meetingUrl: String
    ): String = withContext(Dispatchers.IO) {
        try {
            // Missing tokens return the literal "error", the same string the catch branch
            // produces.
            val tokens = CloudAuthTokenProvider.tokensOrNull(context) ?: return@withContext "error"
            val base = BuildConfig.CONSISTENCIA_AGENDA_URL
            val urlStr = "$base/v1/telehealth/appointments"
            // startsAt goes out as a JSON number and durationMinutes as an integer; of the four
            // fields, only meetingUrl is trimmed.
            val payload = JSONObject().apply {
                put("patientId", patientId)
                put("startsAt", startsAt)
                put("durationMinutes", durationMinutes)
                put("meetingUrl", meetingUrl.trim())
            }
            val connection = URL(urlStr).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = CREATE_APPT_TIMEOUT_CONNECT_MS
            connection.readTimeout = CREATE_APPT_TIMEOUT_READ_MS
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            tokens.idToken?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            tokens.appCheckToken?.let { connection.setRequestProperty("X-Firebase-AppCheck", it) }
            try {
                connection.outputStream.use { out ->
                    out.write(payload.toString().toByteArray(Charsets.UTF_8))
                }
                // 409 becomes "conflict" without reading the body, unlike cancel and
                // createRequest, which inspect the error field.
                val code = connection.responseCode
                when {
                    code in 200..299 -> "ok"
                    code == 409 -> "conflict"
                    else -> "error"
                }
            } finally {
                connection.disconnect()
            }
        } catch (_: Throwable) {
            "error"
        }
    }

    /**
     * Returns "ok" on success, "outside" / "reserved" / "pending" for a 409 conflict,
     * and "error" for any other failure.
     */
    suspend fun createRequest(
        context: Context,
        startsAt: Long,
        durationMinutes: Int,
        note: String
    ): String = withContext(Dispatchers.IO) {
        // runCatching with getOrDefault("error") stands in for try/catch; return@runCatching
        // "error" ends the lambda as a successful result with that value.
        runCatching {
            val tokens = CloudAuthTokenProvider.tokensOrNull(context) ?: return@runCatching "error"
            // Uses BACKEND_BASE_URL, while cancel, confirmAttendance and create use
            // CONSISTENCIA_AGENDA_URL.
            val endpoint = "${BuildConfig.BACKEND_BASE_URL.trimEnd('/')}/v1/telehealth/requests"
            // The note is cut to 500 characters but not trimmed, unlike the reason in cancel.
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
                    in 200..299 -> "ok"
                    // The 409 body decides the result: "slot_reserved" gives "reserved",
                    // "outside_availability" gives "outside", and any other or unreadable body
                    // gives "pending".
                    409 -> {
                        val response = connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use(BufferedReader::readText).orEmpty()
                        // A failed parse gives null, which falls into the else branch, so a 409
                        // never maps to "error".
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
     * Returns "ok" on success, or a short status code ("exists", "not_linked", "patient_only",
     * "forbidden", "not_found", "rate_limited", "error") describing the failure.
     */
    suspend fun joinWaitlist(
        context: Context,
        preferences: String
    ): String = withContext(Dispatchers.IO) {
        runCatching {
            // Missing tokens end the lambda with "error", which getOrDefault passes through
            // unchanged.
            val tokens = CloudAuthTokenProvider.tokensOrNull(context) ?: return@runCatching "error"
            val endpoint = "${BuildConfig.BACKEND_BASE_URL.trimEnd('/')}/v1/telehealth/waitlist"
            // Preferences are trimmed and capped at 500 characters before being wrapped as the
            // only body field.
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
                // Statuses map without reading a body except for 403: 409 gives "exists", 404
                // "not_found", 429 "rate_limited", and anything else non-2xx "error".
                when (connection.responseCode) {
                    in 200..299 -> "ok"
                    409 -> "exists"
                    // The 403 error field separates "professional_not_linked" and "patient_only";
                    // any other or unparsable body gives "forbidden".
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

    /**
     * Only switches to the IO dispatcher; the meaning of a null result and the use of from/to come
     * from listAppointmentsInternal.
     */
    suspend fun list(context: Context, from: Long? = null, to: Long? = null): List<TelehealthAppointment>? =
        withContext(Dispatchers.IO) { listAppointmentsInternal(context, from, to) }

    /**
     * Same pattern as list, delegating to listRequestsWork.
     */
    suspend fun listRequests(context: Context, from: Long? = null, to: Long? = null): List<TelehealthRequest>? =
        withContext(Dispatchers.IO) { listRequestsWork(context, from, to) }

    /**
     * Loads availability on the IO dispatcher through loadAvailabilityWork; a null result comes
     * from that helper.
     */
    suspend fun loadAvailability(context: Context): ProfessionalAvailability? =
        withContext(Dispatchers.IO) { loadAvailabilityWork(context) }

    suspend fun listAvailableSlots(
        context: Context,
        patientId: String? = null,
        date: String? = null,
        excludeAppointmentId: String = "",
        excludeRequestId: String = ""
    ): List<TelehealthSlot>? = withContext(Dispatchers.IO) {
        // The empty-string defaults for the two exclude ids are passed on unchanged.
        listAvailableSlotsInternal(context, patientId, date, excludeAppointmentId, excludeRequestId)
    }

    // Posts the payload and maps the response to "ok", "exists", "conflict" or "error".
    internal suspend fun postJsonResult(context: Context, path: String, payload: JSONObject): String {
        // There is no withContext here, so the blocking connection work runs on whatever
        // dispatcher the caller is using.
        return try {
            // A plain return exits the whole function, since this is not inside a lambda.
            val tokens = CloudAuthTokenProvider.tokensOrNull(context) ?: return "error"
            // path is appended directly after the trimmed base, so it needs its own leading '/' to
            // form a valid URL.
            val connection = (URL(BuildConfig.CONSISTENCIA_AGENDA_URL.trimEnd('/') + path).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 8_000
                readTimeout = 15_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                tokens.idToken?.let { setRequestProperty("Authorization", "Bearer $it") }
                tokens.appCheckToken?.let { setRequestProperty("X-Firebase-AppCheck", it) }
            }
            try {
                connection.outputStream.use { output ->
                    output.write(payload.toString().toByteArray(Charsets.UTF_8))
                }
                val status = connection.responseCode
                // Reads inputStream on 2xx and errorStream otherwise; a null stream or a read
                // failure leaves rawBody as "", so the status mapping still runs.
                val rawBody = runCatching {
                    val stream = if (status in 200..299) connection.inputStream else connection.errorStream
                    stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                }.getOrDefault("")
                when {
                    status in 200..299 -> "ok"
                    // A substring check rather than a JSON parse: any 409 body containing
                    // offer_exists anywhere, e.g. {"error":"offer_exists"}, gives "exists".
                    status == 409 && rawBody.contains("offer_exists") -> "exists"
                    // Every other 409 gives "conflict", including one with an empty or unreadable
                    // body.
                    status == 409 -> "conflict"
                    else -> "error"
                }
            } finally {
                // Runs after the status and body have been read, and also when writing or reading
                // throws.
                connection.disconnect()
            }
        } catch (_: Throwable) {
            "error"
        }
    }
}
