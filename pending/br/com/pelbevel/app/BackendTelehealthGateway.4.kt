package br.com.pelbevel.app

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Every public call switches to Dispatchers.IO before doing any work, so callers may invoke these
 * from the main thread even though the HTTP work blocks.
 */
private object BackendTelehealthGateway {
    suspend fun list(context: Context, from: Long? = null, to: Long? = null): List<TelehealthAppointment> =
        withContext(Dispatchers.IO) { fetchList(context, from, to) }

    suspend fun submitPatientPostSessionFeedback(
        context: Context,
        appointmentId: String,
        mood: Int,
        anxiety: Int,
        energy: Int,
        tension: Int,
        clarity: Int,
        experienceRating: Int,
        comment: String
    ): Boolean = withContext(Dispatchers.IO) {
        submitFeedback(
            context = context,
            appointmentId = appointmentId,
            mood = mood,
            anxiety = anxiety,
            energy = energy,
            tension = tension,
            clarity = clarity,
            experienceRating = experienceRating,
            comment = comment
        )
    }

    suspend fun create(
        context: Context,
        patientId: String,
        startsAt: Long,
        durationMinutes: Int,
        meetingUrl: String
    ): String = withContext(Dispatchers.IO) {
        createAppointment(context, patientId, startsAt, durationMinutes, meetingUrl)
    }

    suspend fun cancel(context: Context, appointmentId: String, reason: String): String =
        withContext(Dispatchers.IO) { cancelAppointment(context, appointmentId, reason) }

    suspend fun reschedule(
        context: Context,
        appointmentId: String,
        startsAt: Long,
        durationMinutes: Int,
        meetingUrl: String
    ): String = withContext(Dispatchers.IO) {
        rescheduleAppointment(context, appointmentId, startsAt, durationMinutes, meetingUrl)
    }

    suspend fun confirmAttendance(context: Context, appointmentId: String): Boolean =
        withContext(Dispatchers.IO) { confirmAttendanceRequest(context, appointmentId) }

    suspend fun recordOutcome(
        context: Context,
        appointmentId: String,
        attended: Boolean,
        professionalNote: String,
        paymentStatus: String = if (attended) "RECEIVABLE" else "CANCELLED",
        amountReceivedCents: Long? = null
    ): Boolean = withContext(Dispatchers.IO) {
        recordAppointmentOutcome(context, appointmentId, attended, professionalNote, paymentStatus, amountReceivedCents)
    }

    suspend fun updatePrivateNote(context: Context, appointmentId: String, note: String): Boolean =
        withContext(Dispatchers.IO) { updateNote(context, appointmentId, note) }

    suspend fun listRequests(context: Context, from: Long? = null, to: Long? = null): List<TelehealthRequest> =
        withContext(Dispatchers.IO) { fetchRequests(context, from, to) }

    suspend fun loadAvailability(context: Context): ProfessionalAvailability =
        withContext(Dispatchers.IO) { fetchAvailability(context) }

    suspend fun listAvailableSlots(
        context: Context,
        patientId: String? = null,
        date: String? = null,
        excludeAppointmentId: String = "",
        excludeRequestId: String = ""
    ): List<TelehealthSlot> = withContext(Dispatchers.IO) {
        fetchAvailableSlots(context, patientId, date, excludeAppointmentId, excludeRequestId)
    }

    suspend fun saveAvailability(context: Context, availability: ProfessionalAvailability): String =
        withContext(Dispatchers.IO) { storeAvailability(context, availability) }

    suspend fun createRequest(
        context: Context,
        startsAt: Long,
        durationMinutes: Int,
        note: String
    ): String = withContext(Dispatchers.IO) {
        createRequestEntry(context, startsAt, durationMinutes, note)
    }

    suspend fun joinWaitlist(context: Context, preferences: String): String =
        withContext(Dispatchers.IO) { joinWaitlistEntry(context, preferences) }

    suspend fun closeWaitlist(context: Context, requestId: String): Boolean =
        withContext(Dispatchers.IO) { closeWaitlistEntry(context, requestId) }

    suspend fun offerWaitlistSlot(
        context: Context,
        requestId: String,
        startsAt: Long,
        durationMinutes: Int,
        meetingUrl: String,
        note: String
    ): String = withContext(Dispatchers.IO) {
        offerSlot(context, requestId, startsAt, durationMinutes, meetingUrl, note)
    }

    suspend fun respondToOffer(context: Context, requestId: String, accept: Boolean): String =
        withContext(Dispatchers.IO) { respondOffer(context, requestId, accept) }

    suspend fun withdrawOffer(context: Context, requestId: String): String =
        withContext(Dispatchers.IO) { withdrawWaitlistOffer(context, requestId) }

    // Posts the payload and maps the response to "ok", "exists", "conflict" or "error".
    private suspend fun postJsonResult(context: Context, path: String, payload: JSONObject): String {
        return try {
            // Without tokens no request is made and the result is "error" straight away.
            val tokens = CloudAuthTokenProvider.tokensOrNull(context) ?: return "error"
            // Trimming a trailing '/' from the base keeps the joined URL from getting a double
            // slash before path.
            val connection = (URL("https://telehealth-api.example".trimEnd('/') + path).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                // A stalled connect fails after 8 seconds and a stalled read after 15. Either
                // failure ends up as "error" through the outer catch.
                connectTimeout = 8_000
                readTimeout = 15_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // Each auth header is added only when its token is non-null. A missing one does
                // not stop the request.
                tokens.idToken?.let { setRequestProperty("Authorization", "Bearer $it") }
                tokens.appCheckToken?.let { setRequestProperty("X-Firebase-AppCheck", it) }
            }
            try {
                // The body must be written before responseCode is read, because reading the status
                // sends the request.
                connection.outputStream.use { output ->
                    output.write(payload.toString().toByteArray(Charsets.UTF_8))
                }
                val status = connection.responseCode
                // Any failure while reading the body leaves it empty. A 409 then maps to
                // "conflict" rather than "exists".
                val rawBody = runCatching {
                    // errorStream can be null for an error status. The null-safe chain turns that
                    // into an empty body.
                    val stream = if (status in 200..299) connection.inputStream else connection.errorStream
                    stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                }.getOrDefault("")
                when {
                    status in 200..299 -> "ok"
                    // This check must stay above the plain 409 branch, or "exists" could never be
                    // returned.
                    status == 409 && rawBody.contains("offer_exists") -> "exists"
                    status == 409 -> "conflict"
                    else -> "error"
                }
            } finally {
                // The connection is disconnected on both the success path and the exception path.
                connection.disconnect()
            }
        } catch (_: Throwable) {
            "error"
        }
    }

    suspend fun requestReschedule(
        context: Context,
        appointmentId: String,
        startsAt: Long,
        durationMinutes: Int,
        note: String
    ): String = withContext(Dispatchers.IO) {
        requestRescheduleEntry(context, appointmentId, startsAt, durationMinutes, note)
    }

    suspend fun cancelRequest(context: Context, requestId: String): Boolean =
        withContext(Dispatchers.IO) { cancelRequestEntry(context, requestId) }

    suspend fun reviewRequest(
        context: Context,
        requestId: String,
        approve: Boolean,
        meetingUrl: String,
        startsAt: Long? = null,
        durationMinutes: Int? = null
    ): String = withContext(Dispatchers.IO) {
        reviewRequestEntry(context, requestId, approve, meetingUrl, startsAt, durationMinutes)
    }
}
