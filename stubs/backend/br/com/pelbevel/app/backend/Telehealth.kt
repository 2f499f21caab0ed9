// Stand-in for the app's backend: telehealth appointments, requests, waitlist and slot offers,
// availability, free slots and the patient's month calendar (/v1/telehealth/...).
package br.com.pelbevel.app.backend

import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import org.json.JSONArray
import org.json.JSONObject

private const val HOUR = 3_600_000L
private const val MINUTE = 60_000L

internal class Appointment(
    val id: String,
    val professionalId: String,
    val patientId: String,
    var startsAt: Long,
    var endsAt: Long,
    var meetingUrl: String,
    var status: String,
) {
    var updatedAt = now()
    var rescheduledAt = 0L
    var patientConfirmedAt = 0L
    var professionalNote = ""
    var cancellationReason = ""
    var cancelledByRole = ""
    var feedback: JSONObject? = null
    var patientEnteredAt = 0L
    var absenceEndedAt = 0L
    var absenceDelayMinutes = 0
    var absenceReason = ""
    var absenceStatus = "NONE"
    var absenceMessage = ""
    var absenceMessageAt = 0L
    var absenceReviewedAt = 0L
    val open: Boolean get() = status == "SCHEDULED" || status == "CONFIRMED"

    fun toJson(forProfessional: Boolean): JSONObject {
        val patient = userDoc(patientId)
        return JSONObject()
            .put("id", id).put("patientId", patientId)
            .put("patientName", if (!forProfessional) "" else patient?.getString("name") ?: doc("shares", patientId)?.getString("patientDisplayName").orEmpty())
            .put("patientPhone", patient?.getString("phoneNumber").orEmpty())
            .put("startsAt", startsAt).put("endsAt", endsAt).put("meetingUrl", meetingUrl).put("status", status)
            .put("updatedAt", updatedAt).put("rescheduledAt", rescheduledAt).put("patientConfirmedAt", patientConfirmedAt)
            .put("professionalNote", if (forProfessional) professionalNote else "")
            .put("cancellationReason", cancellationReason).put("cancelledByRole", cancelledByRole)
            .put("paymentStatus", BackendStandIn.data.financeRecords[id]?.status.orEmpty())
            .put("patientPostSessionFeedback", feedback ?: JSONObject.NULL)
    }
}

internal class TeleRequest(
    val id: String,
    val professionalId: String,
    val patientId: String,
    val type: String,
    var status: String,
    var requestedStartAt: Long,
    var durationMinutes: Int,
    val note: String,
) {
    val createdAt = now()
    var updatedAt = createdAt
    var appointmentId = ""
    var meetingUrl = ""
    var offerNote = ""
    var expiresAt = 0L
    var lastAvailabilityNoticeAt = 0L
    /** Holds a time in the agenda: a pending request or an offered slot. */
    val holdsSlot: Boolean get() = status == "PENDING" || status == "OFFERED"

    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("patientId", patientId).put("patientName", displayName(patientId)).put("requestedStartAt", requestedStartAt)
        .put("durationMinutes", durationMinutes).put("note", note).put("status", status).put("type", type)
        .put("createdAt", createdAt).put("updatedAt", updatedAt).put("appointmentId", appointmentId)
        .put("lastAvailabilityNoticeAt", lastAvailabilityNoticeAt).put("waitlistId", if (type == "WAITLIST") id else "")
        .put("meetingUrl", meetingUrl).put("offerNote", offerNote).put("expiresAt", expiresAt)
}

internal class Availability(
    val weekdays: Set<Int>,
    val startMinutes: Int,
    val endMinutes: Int,
    val durationMinutes: Int,
    val blockedDates: Set<String>,
    val extraDates: Set<String>,
    val minimumAdvanceHours: Int,
    val cancellationNoticeHours: Int,
) {
    /** Weekdays are ISO numbers (1 = Monday ... 7 = Sunday); extra dates open a day outside them. */
    fun opens(date: LocalDate): Boolean =
        date.toString() !in blockedDates && (date.dayOfWeek.value in weekdays || date.toString() in extraDates)

    fun slots(date: LocalDate): List<Long> = if (!opens(date)) emptyList() else
        (startMinutes..endMinutes - durationMinutes step durationMinutes).map { date.startMillis() + it * MINUTE }

    fun bookable(start: Long): Boolean = start >= now() + minimumAdvanceHours * HOUR

    fun fits(start: Long, duration: Int): Boolean {
        val time = Instant.ofEpochMilli(start).atZone(ZONE)
        val minutes = time.hour * 60 + time.minute
        return opens(time.toLocalDate()) && minutes >= startMinutes && minutes + duration <= endMinutes && bookable(start)
    }

    fun toJson(): JSONObject = JSONObject()
        .put("weekdays", JSONArray(weekdays.sorted())).put("startMinutes", startMinutes).put("endMinutes", endMinutes)
        .put("durationMinutes", durationMinutes).put("blockedDates", JSONArray(blockedDates.sorted()))
        .put("extraDates", JSONArray(extraDates.sorted())).put("minimumAdvanceHours", minimumAdvanceHours)
        .put("cancellationNoticeHours", cancellationNoticeHours)
}

/** True when the professional's (or the patient's) agenda already holds something in [start, end). */
internal fun Data.busy(
    professionalId: String,
    patientId: String?,
    start: Long,
    end: Long,
    exceptAppointment: String = "",
    exceptRequest: String = "",
): Boolean =
    appointments.values.any {
        it.id != exceptAppointment && it.status != "CANCELLED" &&
            (it.professionalId == professionalId || it.patientId == patientId) && it.startsAt < end && start < it.endsAt
    } || requests.values.any {
        it.id != exceptRequest && it.holdsSlot && it.professionalId == professionalId &&
            it.requestedStartAt < end && start < it.requestedStartAt + it.durationMinutes * MINUTE
    }

/** Offers past their deadline go back to the waitlist. */
private fun Data.expireOffers() {
    requests.values.filter { it.status == "OFFERED" && it.expiresAt in 1 until now() }.forEach {
        it.status = "WAITING"
        it.updatedAt = now()
    }
}

internal fun Data.appointmentFor(call: Call, id: String = call.param("id")): Appointment {
    val appointment = appointments[id] ?: fail(404, "appointment_not_found")
    if (call.user.uid != appointment.professionalId && call.user.uid != appointment.patientId) fail(403, "forbidden")
    return appointment
}

private fun Data.ownAppointment(call: Call): Appointment =
    appointmentFor(call).also { if (it.professionalId != call.user.uid) fail(403, "forbidden") }

private fun Data.requestFor(call: Call, byProfessional: Boolean): TeleRequest {
    expireOffers()
    val request = requests[call.param("id")] ?: fail(404, "request_not_found")
    if ((if (byProfessional) request.professionalId else request.patientId) != call.user.uid) fail(403, "forbidden")
    return request
}

private fun Call.duration(name: String = "durationMinutes"): Int =
    requireLong(name).toInt().also { if (it !in 15..240) fail(400, "invalid_duration") }

internal fun Data.newAppointment(professionalId: String, patientId: String, startsAt: Long, minutes: Int, meetingUrl: String, status: String) =
    Appointment(newId(), professionalId, patientId, startsAt, startsAt + minutes * MINUTE, meetingUrl, status).also {
        appointments[it.id] = it
        createFinanceRecord(it)
    }

private fun Data.moveAppointment(appointment: Appointment, startsAt: Long, minutes: Int) {
    appointment.startsAt = startsAt
    appointment.endsAt = startsAt + minutes * MINUTE
    appointment.rescheduledAt = now()
    appointment.updatedAt = now()
    financeRecords[appointment.id]?.sessionDate = startsAt
}

internal fun rangeJson(from: Long?, to: Long?, key: String, items: JSONArray): JSONObject =
    JSONObject().put(key, items).apply {
        if (from != null && to != null) put("agendaRange", JSONObject().put("from", from).put("to", to))
    }

/** The professional whose agenda the caller books in: their own, or the one a patient is linked to. */
private fun agendaOwner(call: Call): String =
    if (call.user.isApprovedPsychologist) call.user.uid else linkedProfessionalId(call.user.uid) ?: fail(403, "professional_not_linked")

internal fun telehealthRoutes() = with(BackendStandIn) {
    route("GET", "/v1/telehealth/appointments") { call ->
        val from = call.longQuery("from")
        val to = call.longQuery("to")
        val professional = call.user.isApprovedPsychologist
        val items = data.appointments.values
            .filter { (if (professional) it.professionalId else it.patientId) == call.user.uid }
            .filter { from == null || to == null || it.startsAt in from until to }
            .sortedBy { it.startsAt }
        rangeJson(from, to, "appointments", JSONArray(items.map { it.toJson(professional) }))
    }
    route("POST", "/v1/telehealth/appointments") { call ->
        val professionalId = call.user.requirePsychologist().uid
        val patientId = call.requireString("patientId")
        if (!isLinked(professionalId, patientId)) fail(403, "patient_not_linked")
        val startsAt = call.requireLong("startsAt")
        val minutes = call.duration()
        if (data.busy(professionalId, patientId, startsAt, startsAt + minutes * MINUTE)) fail(409, "schedule_conflict")
        val appointment = data.newAppointment(professionalId, patientId, startsAt, minutes, call.string("meetingUrl"), "SCHEDULED")
        ok("appointment" to appointment.toJson(true))
    }
    route("POST", "/v1/telehealth/appointments/{id}/cancel") { call ->
        val appointment = data.appointmentFor(call)
        if (!appointment.open) fail(409, "appointment_not_active")
        val byPatient = call.user.uid == appointment.patientId
        val notice = data.availability[appointment.professionalId]?.cancellationNoticeHours ?: 2
        if (byPatient && appointment.startsAt - now() < notice * HOUR) fail(409, "cancellation_deadline_passed")
        appointment.status = "CANCELLED"
        appointment.cancellationReason = call.string("reason").take(500)
        appointment.cancelledByRole = if (byPatient) "PATIENT" else "PSYCHOLOGIST"
        appointment.updatedAt = now()
        data.financeRecords[appointment.id]?.let { it.status = "CANCELLED"; it.updatedAt = now() }
        data.requests.values.filter { it.appointmentId == appointment.id && it.status == "PENDING" }.forEach { it.status = "CANCELLED" }
        ok()
    }
    route("POST", "/v1/telehealth/appointments/{id}/confirm") { call ->
        val appointment = data.appointmentFor(call)
        if (appointment.patientId != call.user.uid) fail(403, "patient_only")
        if (!appointment.open) fail(409, "appointment_not_active")
        if (appointment.status == "SCHEDULED") {
            appointment.status = "CONFIRMED"
            appointment.patientConfirmedAt = now()
            appointment.updatedAt = now()
        }
        ok()
    }
    route("POST", "/v1/telehealth/appointments/{id}/reschedule") { call ->
        val appointment = data.ownAppointment(call)
        if (!appointment.open) fail(409, "appointment_not_active")
        val startsAt = call.requireLong("startsAt")
        val minutes = call.duration()
        if (data.busy(appointment.professionalId, appointment.patientId, startsAt, startsAt + minutes * MINUTE, appointment.id)) {
            fail(409, "schedule_conflict")
        }
        data.moveAppointment(appointment, startsAt, minutes)
        call.string("meetingUrl").takeIf { it.isNotEmpty() }?.let { appointment.meetingUrl = it }
        ok()
    }
    route("POST", "/v1/telehealth/appointments/{id}/outcome") { call ->
        val appointment = data.ownAppointment(call)
        val outcome = call.string("outcome")
        if (outcome !in setOf("COMPLETED", "NO_SHOW")) fail(400, "invalid_outcome")
        if (appointment.status == "CANCELLED") fail(409, "appointment_cancelled")
        val record = data.financeRecords.getValue(appointment.id)
        data.applyPayment(record, call.json.optString("paymentStatus", record.status), call.json.optLongOrNull("amountReceivedCents"), null)
        appointment.status = outcome
        appointment.professionalNote = call.string("professionalNote").take(3000)
        appointment.updatedAt = now()
        ok()
    }
    route("PUT", "/v1/telehealth/appointments/{id}/private-note") { call ->
        val appointment = data.ownAppointment(call)
        appointment.professionalNote = call.string("text").take(3000)
        appointment.updatedAt = now()
        ok()
    }
    route("POST", "/v1/telehealth/appointments/{id}/patient-feedback") { call ->
        val appointment = data.appointmentFor(call)
        if (appointment.patientId != call.user.uid) fail(403, "patient_only")
        if (appointment.status == "CANCELLED") fail(409, "appointment_cancelled")
        if (now() < appointment.startsAt) fail(409, "appointment_not_ready")
        val feedback = JSONObject()
        for (name in listOf("mood", "anxiety", "energy", "tension", "clarity")) {
            feedback.put(name, call.requireLong(name).toInt().also { if (it !in 0..10) fail(400, "invalid_feedback") })
        }
        feedback.put("experienceRating", call.requireLong("experienceRating").toInt().also { if (it !in 1..5) fail(400, "invalid_feedback") })
        appointment.feedback = feedback.put("comment", call.string("comment").take(1000)).put("submittedAt", now())
        ok()
    }
    route("POST", "/v1/telehealth/appointments/{id}/reschedule-request") { call ->
        val appointment = data.appointmentFor(call)
        if (appointment.patientId != call.user.uid) fail(403, "patient_only")
        if (!appointment.open) fail(409, "appointment_not_active")
        if (data.requests.values.any { it.appointmentId == appointment.id && it.status == "PENDING" }) fail(409, "request_pending")
        val startsAt = call.requireLong("requestedStartAt")
        val minutes = call.duration()
        val availability = data.availability[appointment.professionalId]
        if (availability == null || !availability.fits(startsAt, minutes)) fail(409, "outside_availability")
        if (data.busy(appointment.professionalId, appointment.patientId, startsAt, startsAt + minutes * MINUTE, appointment.id)) {
            fail(409, "slot_reserved")
        }
        val request = TeleRequest(newId(), appointment.professionalId, appointment.patientId, "RESCHEDULE", "PENDING", startsAt, minutes, call.string("note").take(500))
        request.appointmentId = appointment.id
        data.requests[request.id] = request
        ok("request" to request.toJson())
    }

    route("GET", "/v1/telehealth/requests") { call ->
        data.expireOffers()
        val from = call.longQuery("from")
        val to = call.longQuery("to")
        val professional = call.user.isApprovedPsychologist
        val items = data.requests.values
            .filter { (if (professional) it.professionalId else it.patientId) == call.user.uid }
            .filter { from == null || to == null || it.type == "WAITLIST" || it.requestedStartAt in from until to }
            .sortedBy { it.requestedStartAt }
        rangeJson(from, to, "requests", JSONArray(items.map { it.toJson() }))
    }
    route("POST", "/v1/telehealth/requests") { call ->
        val patientId = call.user.requirePatient().uid
        val professionalId = linkedProfessionalId(patientId) ?: fail(403, "professional_not_linked")
        val startsAt = call.requireLong("requestedStartAt")
        val minutes = call.duration()
        if (data.requests.values.any { it.patientId == patientId && it.type == "NEW" && it.status == "PENDING" }) fail(409, "request_pending")
        val availability = data.availability[professionalId]
        if (availability == null || !availability.fits(startsAt, minutes)) fail(409, "outside_availability")
        if (data.busy(professionalId, patientId, startsAt, startsAt + minutes * MINUTE)) fail(409, "slot_reserved")
        val request = TeleRequest(newId(), professionalId, patientId, "NEW", "PENDING", startsAt, minutes, call.string("note").take(500))
        data.requests[request.id] = request
        ok("request" to request.toJson())
    }
    route("POST", "/v1/telehealth/requests/{id}/cancel") { call ->
        val request = data.requestFor(call, byProfessional = false)
        if (request.status !in setOf("PENDING", "WAITING", "OFFERED")) fail(409, "request_not_active")
        request.status = "CANCELLED"
        request.updatedAt = now()
        ok()
    }
    route("POST", "/v1/telehealth/requests/{id}/close-waitlist") { call ->
        data.expireOffers()
        val request = data.requests[call.param("id")] ?: fail(404, "request_not_found")
        if (call.user.uid != request.professionalId && call.user.uid != request.patientId) fail(403, "forbidden")
        if (request.type != "WAITLIST" || request.status !in setOf("WAITING", "OFFERED")) fail(409, "waitlist_not_active")
        request.status = "CLOSED"
        request.updatedAt = now()
        ok()
    }
    route("POST", "/v1/telehealth/requests/{id}/approve") { call ->
        val request = data.requestFor(call, byProfessional = true)
        if (request.status != "PENDING") fail(409, "request_not_pending")
        val startsAt = (call.json.opt("startsAt") as? Number)?.toLong() ?: request.requestedStartAt
        val minutes = if (call.json.has("durationMinutes")) call.duration() else request.durationMinutes
        val end = startsAt + minutes * MINUTE
        if (data.busy(request.professionalId, request.patientId, startsAt, end, request.appointmentId, request.id)) fail(409, "schedule_conflict")
        if (request.type == "RESCHEDULE") {
            val appointment = data.appointments[request.appointmentId]?.takeIf { it.open } ?: fail(409, "appointment_not_active")
            data.moveAppointment(appointment, startsAt, minutes)
            call.string("meetingUrl").takeIf { it.isNotEmpty() }?.let { appointment.meetingUrl = it }
        } else {
            request.appointmentId = data.newAppointment(request.professionalId, request.patientId, startsAt, minutes, call.string("meetingUrl"), "CONFIRMED").id
        }
        request.status = "APPROVED"
        request.updatedAt = now()
        ok("appointmentId" to request.appointmentId)
    }
    route("POST", "/v1/telehealth/requests/{id}/reject") { call ->
        val request = data.requestFor(call, byProfessional = true)
        if (request.status != "PENDING") fail(409, "request_not_pending")
        request.status = "REJECTED"
        request.updatedAt = now()
        ok()
    }
    route("POST", "/v1/telehealth/waitlist") { call ->
        val patientId = call.user.requirePatient().uid
        val professionalId = linkedProfessionalId(patientId) ?: fail(403, "professional_not_linked")
        data.expireOffers()
        if (data.requests.values.any { it.patientId == patientId && it.type == "WAITLIST" && it.status in setOf("WAITING", "OFFERED") }) {
            fail(409, "waitlist_exists")
        }
        val minutes = data.availability[professionalId]?.durationMinutes ?: 50
        val request = TeleRequest(newId(), professionalId, patientId, "WAITLIST", "WAITING", now(), minutes, call.string("preferences").take(500))
        data.requests[request.id] = request
        ok("request" to request.toJson())
    }
    route("POST", "/v1/telehealth/requests/{id}/offer") { call ->
        val request = data.requestFor(call, byProfessional = true)
        if (request.type != "WAITLIST") fail(409, "not_waitlist")
        if (request.status == "OFFERED") fail(409, "offer_exists")
        if (request.status != "WAITING") fail(409, "waitlist_not_active")
        val startsAt = call.requireLong("requestedStartAt")
        val minutes = call.duration()
        if (data.busy(request.professionalId, request.patientId, startsAt, startsAt + minutes * MINUTE, exceptRequest = request.id)) {
            fail(409, "schedule_conflict")
        }
        request.status = "OFFERED"
        request.requestedStartAt = startsAt
        request.durationMinutes = minutes
        request.meetingUrl = call.string("meetingUrl")
        request.offerNote = call.string("note").take(500)
        request.expiresAt = now() + 24 * HOUR
        request.lastAvailabilityNoticeAt = now()
        request.updatedAt = now()
        ok("request" to request.toJson())
    }
    route("POST", "/v1/telehealth/requests/{id}/respond-offer") { call ->
        val request = data.requestFor(call, byProfessional = false)
        if (request.status != "OFFERED") fail(409, "offer_unavailable")
        if (call.json.optBoolean("accept")) {
            val end = request.requestedStartAt + request.durationMinutes * MINUTE
            if (data.busy(request.professionalId, request.patientId, request.requestedStartAt, end, exceptRequest = request.id)) {
                fail(409, "slot_reserved")
            }
            request.appointmentId = data.newAppointment(
                request.professionalId, request.patientId, request.requestedStartAt, request.durationMinutes, request.meetingUrl, "CONFIRMED",
            ).id
            request.status = "ACCEPTED"
        } else {
            request.status = "WAITING"
            request.expiresAt = 0L
        }
        request.updatedAt = now()
        ok()
    }
    route("POST", "/v1/telehealth/requests/{id}/withdraw-offer") { call ->
        val request = data.requestFor(call, byProfessional = true)
        if (request.status != "OFFERED") fail(409, "offer_unavailable")
        request.status = "WAITING"
        request.expiresAt = 0L
        request.updatedAt = now()
        ok()
    }

    route("GET", "/v1/telehealth/availability") { call ->
        JSONObject().put("availability", data.availability[call.user.requirePsychologist().uid]?.toJson() ?: JSONObject.NULL)
    }
    route("PUT", "/v1/telehealth/availability") { call ->
        val uid = call.user.requirePsychologist().uid
        val json = call.json
        val dates = { key: String ->
            json.optJSONArray(key).strings().toSet().onEach { runCatching { LocalDate.parse(it) }.getOrElse { fail(400, "invalid_date") } }
        }
        val availability = Availability(
            weekdays = (0 until (json.optJSONArray("weekdays")?.length() ?: 0)).map { json.getJSONArray("weekdays").getInt(it) }.toSet(),
            startMinutes = json.optInt("startMinutes", -1),
            endMinutes = json.optInt("endMinutes", -1),
            durationMinutes = json.optInt("durationMinutes", -1),
            blockedDates = dates("blockedDates"),
            extraDates = dates("extraDates"),
            minimumAdvanceHours = json.optInt("minimumAdvanceHours", 2),
            cancellationNoticeHours = json.optInt("cancellationNoticeHours", 2),
        )
        val valid = availability.weekdays.all { it in 1..7 } && availability.startMinutes in 0 until availability.endMinutes &&
            availability.endMinutes <= 24 * 60 && availability.durationMinutes in 15..240 &&
            availability.durationMinutes <= availability.endMinutes - availability.startMinutes &&
            availability.minimumAdvanceHours in 0..720 && availability.cancellationNoticeHours in 0..720
        if (!valid) fail(400, "invalid_availability")
        data.availability[uid] = availability
        ok("availability" to availability.toJson())
    }
    route("GET", "/v1/telehealth/availability/slots") { call ->
        val professionalId = agendaOwner(call)
        val patientId = if (call.user.isApprovedPsychologist) call.query["patientId"] else call.user.uid
        val availability = data.availability[professionalId]
        val days = call.query["date"]?.let { listOf(runCatching { LocalDate.parse(it) }.getOrElse { fail(400, "invalid_date") }) }
            ?: (0L..30L).map { localDate(now()).plusDays(it) }
        val slots = JSONArray()
        if (availability != null) {
            for (start in days.flatMap(availability::slots)) {
                val end = start + availability.durationMinutes * MINUTE
                val except = call.query["excludeAppointmentId"].orEmpty()
                if (availability.bookable(start) && !data.busy(professionalId, patientId, start, end, except, call.query["excludeRequestId"].orEmpty())) {
                    slots.put(JSONObject().put("startsAt", start).put("endsAt", end).put("durationMinutes", availability.durationMinutes))
                }
            }
        }
        JSONObject().put("slots", slots)
    }
    route("GET", "/v1/telehealth/availability/calendar") { call ->
        val professionalId = agendaOwner(call)
        val month = runCatching { YearMonth.parse(call.query["month"].orEmpty()) }.getOrElse { fail(400, "invalid_month") }
        val availability = data.availability[professionalId]
        val days = JSONArray()
        for (day in 1..month.lengthOfMonth()) {
            val date = month.atDay(day)
            val slots = JSONArray()
            availability?.slots(date)?.forEach { start ->
                val end = start + availability.durationMinutes * MINUTE
                val status = when {
                    !availability.bookable(start) -> "UNAVAILABLE"
                    data.busy(professionalId, null, start, end) -> "BUSY"
                    else -> "FREE"
                }
                slots.put(JSONObject().put("startsAt", start).put("endsAt", end).put("durationMinutes", availability.durationMinutes).put("status", status))
            }
            val statuses = (0 until slots.length()).map { slots.getJSONObject(it).getString("status") }
            val state = when {
                availability != null && date.toString() in availability.blockedDates -> "BLOCKED"
                "FREE" in statuses -> "AVAILABLE"
                "BUSY" in statuses -> "FULL"
                else -> "UNAVAILABLE"
            }
            days.put(JSONObject().put("date", date.toString()).put("state", state).put("slots", slots))
        }
        JSONObject().put("month", month.toString()).put("generatedAt", now()).put("days", days)
    }
}

internal fun JSONObject.optLongOrNull(name: String): Long? = (opt(name) as? Number)?.toLong()
