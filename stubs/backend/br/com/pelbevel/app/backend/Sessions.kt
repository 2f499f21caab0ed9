// Stand-in for the app's backend: session logistics (late tolerance, live status, absence
// messages, end by absence), the end of a session, which closes its room in the LiveKit stand-in for
// everyone, and the LiveKit room credentials.
package br.com.pelbevel.app.backend

import br.com.pelbevel.app.BuildConfig
import io.livekit.android.room.Room
import org.json.JSONArray
import org.json.JSONObject

private const val MINUTE = 60_000L

/** The room opens ten minutes before the session and stays open until half an hour after it. */
private const val ROOM_EARLY_MS = 10 * MINUTE
private const val ROOM_LATE_MS = 30 * MINUTE

private fun Data.tolerance(professionalId: String): Int = lateTolerance[professionalId] ?: 20

private fun Data.logistics(appointment: Appointment): JSONObject {
    val now = now()
    val tolerance = tolerance(appointment.professionalId)
    val started = now >= appointment.startsAt
    // Lateness counts while the session is open, and stops when it ends.
    val lateMinutes = if (started && appointment.open && appointment.patientEnteredAt == 0L) ((now - appointment.startsAt) / MINUTE).toInt() else 0
    val live = appointment.status == "CONFIRMED" && now >= appointment.startsAt - ROOM_EARLY_MS
    val effective = when {
        appointment.status != "CONFIRMED" || !started -> appointment.status
        appointment.patientEnteredAt > 0L -> if (now <= appointment.endsAt) "IN_SESSION" else "AWAITING_OUTCOME"
        lateMinutes <= tolerance -> "LATE"
        else -> "LATE_EXCEEDED"
    }
    val professional = userDoc(appointment.professionalId)
    return JSONObject()
        .put("appointmentId", appointment.id)
        .put("canonicalStatus", appointment.status)
        .put("effectiveStatus", effective)
        .put("roomAvailable", live && now <= appointment.endsAt + ROOM_LATE_MS)
        .put("patientOnline", live && appointment.patientEnteredAt > 0L && now <= appointment.endsAt)
        .put("presenceKnown", live)
        .put("toleranceMinutes", tolerance)
        .put("lateMinutes", lateMinutes)
        .put("toleranceRemainingSeconds", if (effective == "LATE") (appointment.startsAt + tolerance * MINUTE - now).coerceAtLeast(0) / 1000 else 0L)
        .put("patientEnteredAt", appointment.patientEnteredAt)
        .put("absenceEndedAt", appointment.absenceEndedAt)
        .put("absenceDelayMinutes", appointment.absenceDelayMinutes)
        .put("absenceReason", appointment.absenceReason)
        .put("absenceJustificationStatus", appointment.absenceStatus)
        .put("absencePatientMessage", appointment.absenceMessage)
        .put("absenceMessageAt", appointment.absenceMessageAt)
        .put("absenceMessageReviewedAt", appointment.absenceReviewedAt)
        .put("professionalName", professional?.getString("name").orEmpty())
        .put("professionalPhone", professional?.getString("phoneNumber").orEmpty())
}

internal fun sessionRoutes() = with(BackendStandIn) {
    route("GET", "/v1/telehealth/logistics") { call ->
        val from = call.longQuery("from")
        val to = call.longQuery("to")
        val uid = call.user.uid
        val items = data.appointments.values
            .filter { it.professionalId == uid || it.patientId == uid }
            .filter { from == null || to == null || it.startsAt in from until to }
            .map { data.logistics(it) }
        rangeJson(from, to, "logistics", JSONArray(items))
    }
    route("GET", "/v1/telehealth/appointments/{id}/logistics") { call ->
        JSONObject().put("logistics", data.logistics(data.appointmentFor(call)))
    }
    route("GET", "/v1/telehealth/session-settings") { call ->
        JSONObject().put("lateToleranceMinutes", data.tolerance(call.user.requirePsychologist().uid))
    }
    route("PUT", "/v1/telehealth/session-settings") { call ->
        val uid = call.user.requirePsychologist().uid
        val minutes = call.requireLong("lateToleranceMinutes").toInt()
        if (minutes !in 0..120) fail(400, "invalid_tolerance")
        data.lateTolerance[uid] = minutes
        ok("lateToleranceMinutes" to minutes)
    }
    route("POST", "/v1/telehealth/appointments/{id}/end-absence") { call ->
        val appointment = data.appointmentFor(call)
        if (appointment.professionalId != call.user.uid) fail(403, "forbidden")
        if (appointment.status != "CONFIRMED") fail(409, "appointment_not_active")
        if (appointment.patientEnteredAt > 0L) fail(409, "patient_joined")
        val delay = ((now() - appointment.startsAt) / MINUTE).toInt()
        if (delay < data.tolerance(appointment.professionalId)) fail(409, "tolerance_not_exceeded")
        appointment.status = "NO_SHOW"
        appointment.absenceEndedAt = now()
        appointment.absenceDelayMinutes = delay
        appointment.absenceReason = "PATIENT_ABSENT"
        appointment.updatedAt = now()
        Room.closeRoom(roomName(appointment))
        ok("logistics" to data.logistics(appointment))
    }
    route("POST", "/v1/telehealth/appointments/{id}/absence-message") { call ->
        val appointment = data.appointmentFor(call)
        if (appointment.patientId != call.user.uid) fail(403, "patient_only")
        if (appointment.status != "NO_SHOW") fail(409, "appointment_not_absent")
        appointment.absenceMessage = call.requireString("message").take(1000)
        appointment.absenceMessageAt = now()
        appointment.absenceStatus = "PENDING"
        ok()
    }
    route("POST", "/v1/telehealth/appointments/{id}/absence-message/review") { call ->
        val appointment = data.appointmentFor(call)
        if (appointment.professionalId != call.user.uid) fail(403, "forbidden")
        if (appointment.absenceMessageAt == 0L) fail(409, "no_absence_message")
        appointment.absenceReviewedAt = now()
        appointment.absenceStatus = "REVIEWED"
        ok()
    }
    route("POST", "/v1/telehealth/appointments/{id}/end-session") { call ->
        val appointment = data.appointmentFor(call)
        if (appointment.professionalId != call.user.uid) fail(403, "forbidden")
        if (appointment.status != "CONFIRMED") fail(409, "appointment_not_active")
        if (now() < appointment.startsAt) fail(409, "appointment_not_ready")
        if (appointment.patientEnteredAt == 0L) fail(409, "patient_never_joined")
        appointment.status = "COMPLETED"
        appointment.updatedAt = now()
        Room.closeRoom(roomName(appointment))
        ok()
    }

    route("GET", "/v1/livekit/status") { call ->
        call.user
        JSONObject().put("configured", true).put("serverUrl", liveKitUrl())
    }
    route("POST", "/v1/livekit/token") { call ->
        val appointment = data.appointments[call.requireString("appointmentId")] ?: fail(404, "appointment_not_found")
        val uid = call.user.uid
        if (uid != appointment.professionalId && uid != appointment.patientId) fail(403, "appointment_access_denied")
        if (appointment.status != "CONFIRMED" || now() > appointment.endsAt + ROOM_LATE_MS) fail(409, "appointment_not_active")
        if (now() < appointment.startsAt - ROOM_EARLY_MS) fail(409, "appointment_not_ready")
        if (uid == appointment.patientId && appointment.patientEnteredAt == 0L) appointment.patientEnteredAt = now()
        // The participantToken built below is a plain string that joins the room name, the
        // caller's uid and a random part with colons, with no signature; a real LiveKit server
        // accepts only a signed JWT access token that carries the room grant.
        val room = roomName(appointment)
        // Room name, participant identity and a random part: all the LiveKit stand-in needs.
        JSONObject()
            .put("serverUrl", liveKitUrl())
            .put("participantToken", "$room:$uid:${randomToken(16)}")
            .put("roomName", room)
            .put("identity", uid)
    }
}

private fun roomName(appointment: Appointment) = "consistencia-${appointment.id}"

private fun liveKitUrl(): String = BuildConfig.BACKEND_BASE_URL.replaceFirst("http", "ws").trimEnd('/') + "/livekit"
