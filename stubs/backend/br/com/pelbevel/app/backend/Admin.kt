// Stand-in for the app's backend: the admin side (professional applications, AI usage, platform
// snapshot, feedback status), feedback and product events from any user, and the health check.
package br.com.pelbevel.app.backend

import com.google.firebase.auth.FirebaseAuth
import java.time.YearMonth
import org.json.JSONArray
import org.json.JSONObject

private const val AI_PER_USER_DAILY = 30
private const val AI_GLOBAL_DAILY = 500
private const val AI_MONTHLY = 10_000
private const val DAY = 86_400_000L

internal class ProductEvent(val uid: String, val name: String, val at: Long)

/** Counts one AI call for the caller, refusing it once a daily or monthly limit is reached. */
internal fun Data.useAi(uid: String) {
    val today = localDate(now())
    val month = YearMonth.from(today)
    val todays = aiUsage.filter { localDate(it.second) == today }
    when {
        todays.count { it.first == uid } >= AI_PER_USER_DAILY -> fail(429, "ai_daily_limit_reached")
        todays.size >= AI_GLOBAL_DAILY -> fail(429, "ai_global_daily_limit_reached")
        aiUsage.count { YearMonth.from(localDate(it.second)) == month } >= AI_MONTHLY -> fail(429, "ai_global_monthly_limit_reached")
    }
    aiUsage += uid to now()
}

private fun Data.aiUsageToday(): JSONObject {
    val today = localDate(now())
    val month = YearMonth.from(today)
    val used = aiUsage.count { localDate(it.second) == today }
    val monthly = aiUsage.count { YearMonth.from(localDate(it.second)) == month }
    val percent = monthly * 100 / AI_MONTHLY
    return JSONObject()
        .put("day", today.toString()).put("used", used).put("globalLimit", AI_GLOBAL_DAILY)
        .put("globalRemaining", (AI_GLOBAL_DAILY - used).coerceAtLeast(0)).put("perUserLimit", AI_PER_USER_DAILY)
        .put("month", month.toString()).put("monthlyUsed", monthly).put("monthlyLimit", AI_MONTHLY)
        .put("monthlyRemaining", (AI_MONTHLY - monthly).coerceAtLeast(0)).put("monthlyUsagePercent", percent)
        .put("budgetStatus", when { percent >= 100 -> "exceeded"; percent >= 80 -> "warning"; else -> "normal" })
}

private fun newProfessionalCode(): String {
    val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    while (true) {
        val code = "PSI" + (1..5).map { alphabet.random() }.joinToString("")
        if (doc("professionalCodes", code) == null) return code
    }
}

/** One row of the admin's user list, with the counts the users tab reads. */
private fun Data.userSummary(user: com.google.firebase.firestore.DocumentSnapshot, since: Long): JSONObject {
    val uid = user.id
    val role = user.getString("role") ?: "PATIENT"
    val professional = role == "PSYCHOLOGIST"
    val sessions = appointments.values.filter { (if (professional) it.professionalId else it.patientId) == uid && it.status != "CANCELLED" }
    val shares = if (professional) docsWhere("shares", "professionalId", uid).filter { it.getString("relationshipStatus") in setOf(null, "ACTIVE") }
    else listOfNotNull(doc("shares", uid))
    val lastActivity = (events.filter { it.uid == uid }.map { it.at } + sessions.map { it.updatedAt }).maxOrNull() ?: 0L
    val patients = sessions.map { it.patientId }.toSet() + shares.mapNotNull { it.getString("patientId") }
    return JSONObject()
        .put("id", uid).put("name", user.getString("name").orEmpty()).put("email", user.getString("email").orEmpty()).put("role", role)
        .put("crp", user.getString("crpNumber").orEmpty())
        .put("createdAt", user.getLong("createdAt") ?: user.getLong("consentAt") ?: 0L)
        .put("active", lastActivity >= since)
        .put("relatedCount", shares.size).put("relatedLabel", if (professional) "pacientes vinculados" else "psicólogo vinculado")
        .put("sessionCount", sessions.size).put("lastActivityAt", lastActivity)
        .put("activeLinksCount", shares.size)
        .put("pendingLinksCount", invites.values.count { it.professionalId == uid && it.state() == "PENDING" })
        .put("endedLinksCount", endedLinks.count { (if (professional) it.first else it.second) == uid })
        .put("patientsWithRecordCount", financeRecords.values.filter { it.professionalId == uid }.map { it.patientId }.toSet().size)
        .put("upcomingSessionsCount", sessions.count { it.open && it.startsAt > now() })
        .put("completedSessionsCount", sessions.count { it.status == "COMPLETED" })
        .put("patientsCount", if (professional) patients.size else 0)
}

private fun Data.platform(days: Int): JSONObject {
    val since = now() - days * DAY
    val users = listOf("PATIENT", "PSYCHOLOGIST", "ADMIN").flatMap { docsWhere("users", "role", it) }
    val recent = events.filter { it.at >= since }
    val rows = users.map { userSummary(it, since) }
    // The app reads each event's count under its camelCase name ("check_in_created" -> "checkInCreated").
    val activity = JSONObject()
    recent.groupingBy { it.name.split('_').mapIndexed { i, part -> if (i == 0) part else part.replaceFirstChar(Char::uppercase) }.joinToString("") }
        .eachCount().forEach { (name, count) -> activity.put(name, count) }
    activity.put("productEvents", recent.size).put("activeUsers", rows.count { it.getBoolean("active") })
        .put("newUsers", users.count { (it.getLong("consentAt") ?: 0L) >= since })
        .put("sessionCompleted", appointments.values.count { it.status == "COMPLETED" && it.updatedAt >= since })
    return JSONObject()
        .put("days", days)
        .put("totals", JSONObject()
            .put("activeUsers", rows.count { it.getBoolean("active") })
            .put("psychologists", users.count { it.getString("role") == "PSYCHOLOGIST" })
            .put("patients", users.count { it.getString("role") == "PATIENT" })
            .put("sessions", appointments.values.count { it.status != "CANCELLED" && it.startsAt >= since && it.startsAt <= now() }))
        .put("attention", JSONObject()
            .put("newFeedback", feedback.values.count { it.getString("status") == "NEW" })
            .put("recentErrors", recent.count { it.name == "app_error" })
            .put("pendingPsychologists", docsWhere("professionalApplications", "status", "PENDING").size))
        .put("activity", activity)
        .put("users", JSONArray(rows))
        .put("feedback", JSONArray(feedback.values.reversed()))
        .put("system", JSONObject()
            .put("environment", "stand-in em 127.0.0.1")
            .put("authentication", "${users.size} contas")
            .put("database", "${appointments.size} sessões, ${requests.values.count { it.status in setOf("PENDING", "WAITING", "OFFERED") }} solicitações abertas")
            .put("notifications", "${devices.values.sumOf { it.size }} dispositivos")
            .put("errors", recent.count { it.name == "app_error" }.toString())
            .put("updatedAt", java.time.Instant.ofEpochMilli(now()).atZone(ZONE).toLocalDateTime().withNano(0).toString()))
}

internal fun adminRoutes() = with(BackendStandIn) {
    route("GET", "/ready") { JSONObject().put("ready", true).put("version", "stand-in-${data.startedAt}") }

    route("GET", "/v1/admin/ai-usage/today") { call -> call.user.requireAdmin(); data.aiUsageToday() }
    route("POST", "/v1/admin/professional-applications/{uid}/{decision}") { call ->
        // The app shows this route's "error" as it comes, so its errors are messages.
        if (!call.user.isAdmin) fail(403, "Apenas administradores podem revisar cadastros.")
        val approve = when (call.param("decision")) {
            "approve" -> true
            "reject" -> false
            else -> fail(404, "Ação administrativa desconhecida.")
        }
        val uid = call.param("uid")
        val application = doc("professionalApplications", uid) ?: fail(404, "Cadastro profissional não encontrado.")
        val profile = userDoc(uid) ?: fail(404, "Conta do profissional não encontrada.")
        val note = call.string("reviewNote").take(1000)
        var code: String? = null
        if (approve) {
            FirebaseAuth.getInstance().setCustomUserClaims(uid, mapOf("psychologist" to true))
            code = profile.getString("professionalCode")?.takeIf { it.isNotBlank() } ?: newProfessionalCode()
            val name = profile.getString("name") ?: application.getString("displayName").orEmpty()
            setDoc("professionalCodes", code, mapOf("professionalId" to uid, "displayName" to name))
            updateDoc("users", uid, mapOf("professionalStatus" to "APPROVED", "professionalCode" to code))
        } else {
            FirebaseAuth.getInstance().setCustomUserClaims(uid, mapOf("psychologist" to false))
            updateDoc("users", uid, mapOf("professionalStatus" to "REJECTED"))
        }
        val status = if (approve) "APPROVED" else "REJECTED"
        updateDoc("professionalApplications", uid, mapOf("status" to status, "reviewNote" to note, "reviewedAt" to now(), "reviewedBy" to call.user.uid))
        setDoc("auditLogs", newId(), mapOf(
            "action" to if (approve) "professional_approved" else "professional_rejected",
            "actorUid" to call.user.uid, "targetUid" to uid, "createdAt" to now(), "detail" to note,
        ))
        ok("status" to status, "professionalCode" to code)
    }
    route("GET", "/v1/admin/platform") { call ->
        call.user.requireAdmin()
        data.platform((call.query["days"]?.toIntOrNull() ?: 7).coerceIn(1, 30))
    }
    route("PATCH", "/v1/admin/feedback/{id}") { call ->
        call.user.requireAdmin()
        val item = data.feedback[call.param("id")] ?: fail(404, "feedback_not_found")
        val status = call.requireString("status")
        if (status !in setOf("NEW", "IN_REVIEW", "RESOLVED")) fail(400, "invalid_status")
        ok("feedback" to item.put("status", status).put("updatedAt", now()))
    }

    route("POST", "/v1/feedback") { call ->
        val type = call.requireString("type")
        if (type !in setOf("PROBLEM", "SUGGESTION")) fail(400, "invalid_type")
        val item = JSONObject()
            .put("id", newId()).put("type", type).put("userId", call.user.uid).put("userName", call.user.name)
            .put("userRole", call.user.role).put("createdAt", now()).put("status", "NEW")
            .put("description", call.requireString("description").take(2000))
        data.feedback[item.getString("id")] = item
        ok("id" to item.getString("id"))
    }
    route("POST", "/v1/product/events") { call ->
        val event = call.requireString("event").take(64)
        data.events += ProductEvent(call.user.uid, event, now())
        ok()
    }
}
