// Stand-in for the app's backend: finance (/v1/finance/...): the professional's payment settings,
// one record per session, expenses, patient finance profiles, the dashboard with its metrics and
// the patient's own view with payment reports.
package br.com.pelbevel.app.backend

import java.time.YearMonth
import org.json.JSONArray
import org.json.JSONObject

private val STATUSES = setOf("RECEIVABLE", "PAYMENT_REPORTED", "PAID", "PARTIAL", "OVERDUE", "EXEMPT", "CANCELLED")
private val OUTSTANDING = setOf("RECEIVABLE", "PAYMENT_REPORTED", "PARTIAL", "OVERDUE")

internal class FinanceRecord(val appointmentId: String, val professionalId: String, val patientId: String, var sessionDate: Long, var amountCents: Long) {
    var amountReceivedCents = 0L
    var paymentMethod = ""
    var status = "RECEIVABLE"
    var paymentReportedAt = 0L
    var paidConfirmedAt = 0L
    var updatedAt = now()
    val pendingCents: Long get() = if (status in OUTSTANDING) (amountCents - amountReceivedCents).coerceAtLeast(0) else 0L

    fun toJson(): JSONObject = JSONObject()
        .put("appointmentId", appointmentId).put("patientId", patientId).put("patientName", displayName(patientId))
        .put("sessionDate", sessionDate).put("amountCents", amountCents).put("amountReceivedCents", amountReceivedCents)
        .put("paymentMethod", paymentMethod).put("status", status).put("paymentReportedAt", paymentReportedAt)
        .put("paidConfirmedAt", paidConfirmedAt).put("updatedAt", updatedAt)
}

internal class PatientFinance(var sessionValueCents: Long = 0L, var active: Boolean = true, var preferredPaymentMethod: String = "")

internal class Expense(val id: String, val professionalId: String, val description: String, val category: String, val amountCents: Long, val date: Long) {
    fun toJson(): JSONObject = JSONObject().put("id", id).put("description", description).put("category", category)
        .put("amountCents", amountCents).put("date", date)
}

private fun Data.profile(professionalId: String, patientId: String): PatientFinance =
    patientFinance.getOrPut("$professionalId/$patientId") { PatientFinance() }

private fun Data.settings(professionalId: String): JSONObject =
    financeSettings[professionalId] ?: JSONObject().put("paymentMethods", JSONArray()).put("pixKey", "")
        .put("transferBank", "").put("transferAgency", "").put("transferAccount", "").put("updatedAt", 0L)

/** Each session gets its record when it is booked, at the patient's session value. */
internal fun Data.createFinanceRecord(appointment: Appointment) {
    val value = profile(appointment.professionalId, appointment.patientId).sessionValueCents
    financeRecords[appointment.id] = FinanceRecord(appointment.id, appointment.professionalId, appointment.patientId, appointment.startsAt, value)
}

/** Applies a payment status as the professional records it; 400 for an unknown status or a bad partial amount. */
internal fun Data.applyPayment(record: FinanceRecord, status: String, received: Long?, method: String?) {
    if (status !in STATUSES) fail(400, "invalid_status")
    record.amountReceivedCents = when (status) {
        "PAID" -> received ?: record.amountCents
        "PARTIAL" -> received?.takeIf { it > 0 && (record.amountCents == 0L || it < record.amountCents) } ?: fail(400, "invalid_amount")
        "PAYMENT_REPORTED" -> record.amountReceivedCents
        else -> 0L
    }
    if (status == "PAID") record.paidConfirmedAt = now()
    record.status = status
    method?.takeIf { it.isNotBlank() }?.let { record.paymentMethod = it }
    record.updatedAt = now()
}

private fun period(wire: String): Pair<Long, Long> {
    val month = YearMonth.from(localDate(now()))
    val (first, last) = when (wire) {
        "CURRENT_MONTH" -> month to month
        "PREVIOUS_MONTH" -> month.minusMonths(1) to month.minusMonths(1)
        "LAST_3_MONTHS" -> month.minusMonths(2) to month
        "YEAR" -> YearMonth.of(month.year, 1) to YearMonth.of(month.year, 12)
        else -> fail(400, "invalid_period")
    }
    return first.atDay(1).startMillis() to last.plusMonths(1).atDay(1).startMillis()
}

/** Patients of a professional: linked now, or with a session record. */
private fun Data.patientsOf(professionalId: String): Set<String> =
    docsWhere("shares", "professionalId", professionalId)
        .filter { it.getString("relationshipStatus") in setOf(null, "ACTIVE") }
        .mapNotNull { it.getString("patientId") }.toSet() +
        financeRecords.values.filter { it.professionalId == professionalId }.map { it.patientId }

private fun Data.dashboard(professionalId: String, wire: String): JSONObject {
    val (from, to) = period(wire)
    val records = financeRecords.values.filter { it.professionalId == professionalId && it.sessionDate in from until to }
    val counted = records.filter { it.status != "CANCELLED" && it.status != "EXEMPT" }
    val expected = counted.sumOf { it.amountCents }
    val received = counted.sumOf { it.amountReceivedCents }
    val spent = expenses.filter { it.professionalId == professionalId && it.date in from until to }
    val patients = patientsOf(professionalId)
    val active = patients.count { profile(professionalId, it).active }
    val availability = availability[professionalId]
    val openSlots = availability?.let { hours ->
        generateSequence(localDate(from)) { it.plusDays(1) }.takeWhile { it.startMillis() < to }.sumOf { hours.slots(it).size }
    }
    val booked = appointments.values.count { it.professionalId == professionalId && it.status != "CANCELLED" && it.startsAt in from until to }
    val summary = JSONObject()
        .put("activePatients", active).put("inactivePatients", patients.size - active)
        .put("completedSessions", appointments.values.count { it.professionalId == professionalId && it.status == "COMPLETED" && it.startsAt in from until to })
        .put("expectedRevenueCents", expected).put("receivedRevenueCents", received)
        .put("receivableCents", counted.filter { it.status != "OVERDUE" }.sumOf { it.pendingCents })
        .put("overdueCents", counted.filter { it.status == "OVERDUE" }.sumOf { it.pendingCents })
        .put("expensesCents", spent.sumOf { it.amountCents }).put("resultCents", received - spent.sumOf { it.amountCents })
        .put("receivedPercent", if (expected > 0) (received * 100 / expected).toInt() else 0)
        .put("pendingPayments", counted.count { it.status in OUTSTANDING })
        .put("occupancyPercent", openSlots?.takeIf { it > 0 }?.let { (booked * 100 / it).coerceAtMost(100) } ?: JSONObject.NULL)
    return JSONObject().put("period", wire).put("summary", summary).put("settings", settings(professionalId))
        .put("records", JSONArray(records.sortedByDescending { it.sessionDate }.map { it.toJson() }))
        .put("expenses", JSONArray(spent.sortedByDescending { it.date }.map { it.toJson() }))
}

private fun Data.patientDetail(professionalId: String, patientId: String): JSONObject {
    val profile = profile(professionalId, patientId)
    val records = financeRecords.values.filter { it.professionalId == professionalId && it.patientId == patientId }
        .sortedByDescending { it.sessionDate }
    val counted = records.filter { it.status != "CANCELLED" }
    return JSONObject()
        .put("patientId", patientId).put("patientName", displayName(patientId))
        .put("active", profile.active).put("status", if (profile.active) "ACTIVE" else "INACTIVE")
        .put("sessionValueCents", profile.sessionValueCents).put("preferredPaymentMethod", profile.preferredPaymentMethod)
        .put("acceptedPaymentMethods", settings(professionalId).optJSONArray("paymentMethods"))
        .put("totalSessions", counted.size).put("paidSessions", counted.count { it.status == "PAID" })
        .put("pendingSessions", counted.count { it.status in OUTSTANDING })
        .put("totalReceivedCents", counted.sumOf { it.amountReceivedCents }).put("totalPendingCents", counted.sumOf { it.pendingCents })
        .put("lastPaymentAt", counted.maxOfOrNull { it.paidConfirmedAt } ?: 0L)
        .put("records", JSONArray(records.map { it.toJson() }))
}

private fun Data.patientRecord(call: Call): FinanceRecord {
    val record = financeRecords[call.param("id")] ?: fail(404, "record_not_found")
    if (record.patientId != call.user.uid) fail(403, "forbidden")
    if (record.status == "CANCELLED") fail(409, "record_cancelled")
    return record
}

private fun Call.acceptedMethod(professionalId: String): String {
    val method = requireString("paymentMethod")
    val accepted = BackendStandIn.data.financeSettings[professionalId]?.optJSONArray("paymentMethods").strings()
    if (accepted.isNotEmpty() && method !in accepted) fail(400, "payment_method_not_accepted")
    return method
}

internal fun financeRoutes() = with(BackendStandIn) {
    route("GET", "/v1/finance/dashboard") { call ->
        data.dashboard(call.user.requirePsychologist().uid, call.query["period"] ?: "CURRENT_MONTH")
    }
    route("PUT", "/v1/finance/settings") { call ->
        val uid = call.user.requirePsychologist().uid
        val methods = call.json.optJSONArray("paymentMethods").strings().distinct()
        if ("PIX" in methods && call.string("pixKey").isBlank()) fail(400, "pix_key_required")
        data.financeSettings[uid] = JSONObject().put("paymentMethods", JSONArray(methods)).put("pixKey", call.string("pixKey"))
            .put("transferBank", call.string("transferBank")).put("transferAgency", call.string("transferAgency"))
            .put("transferAccount", call.string("transferAccount")).put("updatedAt", now())
        ok("settings" to data.financeSettings[uid])
    }
    route("GET", "/v1/finance/patients/{id}") { call ->
        val uid = call.user.requirePsychologist().uid
        if (call.param("id") !in data.patientsOf(uid)) fail(403, "patient_not_linked")
        data.patientDetail(uid, call.param("id"))
    }
    route("PUT", "/v1/finance/patients/{id}") { call ->
        val uid = call.user.requirePsychologist().uid
        val patientId = call.param("id")
        if (patientId !in data.patientsOf(uid)) fail(403, "patient_not_linked")
        val value = call.requireLong("sessionValueCents").also { if (it < 0) fail(400, "invalid_amount") }
        val status = call.string("status").ifBlank { "ACTIVE" }
        if (status !in setOf("ACTIVE", "INACTIVE")) fail(400, "invalid_status")
        val profile = data.profile(uid, patientId)
        profile.sessionValueCents = value
        profile.active = status == "ACTIVE"
        // Sessions still ahead and unpaid take the new value.
        data.financeRecords.values
            .filter { it.professionalId == uid && it.patientId == patientId && it.status == "RECEIVABLE" && it.sessionDate >= now() }
            .forEach { it.amountCents = value; it.updatedAt = now() }
        data.patientDetail(uid, patientId)
    }
    route("GET", "/v1/finance/records/{id}") { call ->
        val record = data.financeRecords[call.param("id")] ?: fail(404, "record_not_found")
        if (record.professionalId != call.user.requirePsychologist().uid) fail(403, "forbidden")
        ok("record" to record.toJson())
    }
    route("PUT", "/v1/finance/records/{id}") { call ->
        val record = data.financeRecords[call.param("id")] ?: fail(404, "record_not_found")
        if (record.professionalId != call.user.requirePsychologist().uid) fail(403, "forbidden")
        data.applyPayment(record, call.requireString("status"), call.json.optLongOrNull("amountReceivedCents"), call.string("paymentMethod"))
        ok("record" to record.toJson())
    }
    route("POST", "/v1/finance/expenses") { call ->
        val uid = call.user.requirePsychologist().uid
        val amount = call.requireLong("amountCents").also { if (it <= 0) fail(400, "invalid_amount") }
        val expense = Expense(newId(), uid, call.requireString("description").take(200), call.string("category").take(80), amount, call.requireLong("date"))
        data.expenses += expense
        ok("expense" to expense.toJson())
    }
    route("GET", "/v1/finance/me") { call ->
        val uid = call.user.requirePatient().uid
        val professionalId = linkedProfessionalId(uid)
        val settings = professionalId?.let { data.settings(it) } ?: data.settings("")
        val profile = professionalId?.let { data.profile(it, uid) } ?: PatientFinance()
        val records = data.financeRecords.values.filter { it.patientId == uid && it.professionalId == professionalId }.sortedByDescending { it.sessionDate }
        val next = data.appointments.values.filter { it.patientId == uid && it.professionalId == professionalId && it.open && it.startsAt > now() }
            .minByOrNull { it.startsAt }
        val nextRecord = next?.let { data.financeRecords[it.id] }
        JSONObject()
            .put("professionalLinked", professionalId != null)
            .put("sessionValueCents", profile.sessionValueCents).put("preferredPaymentMethod", profile.preferredPaymentMethod)
            .put("acceptedPaymentMethods", settings.optJSONArray("paymentMethods"))
            .put("nextSessionAppointmentId", next?.id.orEmpty()).put("nextSessionAt", next?.startsAt ?: 0L)
            .put("nextSessionValueCents", nextRecord?.amountCents ?: 0L)
            .put("nextSessionPaymentStatus", nextRecord?.status ?: "RECEIVABLE")
            .put("nextSessionPaymentMethod", nextRecord?.paymentMethod.orEmpty())
            .put("pixKey", settings.optString("pixKey")).put("transferBank", settings.optString("transferBank"))
            .put("transferAgency", settings.optString("transferAgency")).put("transferAccount", settings.optString("transferAccount"))
            .put("records", JSONArray(records.map { it.toJson() }))
    }
    route("PUT", "/v1/finance/me/payment-method") { call ->
        val uid = call.user.requirePatient().uid
        val professionalId = linkedProfessionalId(uid) ?: fail(403, "professional_not_linked")
        data.profile(professionalId, uid).preferredPaymentMethod = call.acceptedMethod(professionalId)
        ok()
    }
    route("PUT", "/v1/finance/records/{id}/patient-method") { call ->
        val record = data.patientRecord(call)
        record.paymentMethod = call.acceptedMethod(record.professionalId)
        record.updatedAt = now()
        ok("record" to record.toJson())
    }
    route("POST", "/v1/finance/records/{id}/report-payment") { call ->
        val record = data.patientRecord(call)
        if (record.status == "PAID" || record.status == "EXEMPT") fail(409, "already_settled")
        record.paymentMethod = call.acceptedMethod(record.professionalId)
        record.status = "PAYMENT_REPORTED"
        record.paymentReportedAt = now()
        record.updatedAt = now()
        ok("record" to record.toJson())
    }
}
