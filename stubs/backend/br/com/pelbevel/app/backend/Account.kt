// Stand-in for the app's backend: patient invites and links, professional profiles, profile
// photos, device registration, account deletion and the AI paths (reflections, support chat,
// session summary, clinical assistant), whose answers are built from what the request carries.
package br.com.pelbevel.app.backend

import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import org.json.JSONArray
import org.json.JSONObject

private const val DAY = 86_400_000L
private const val MAX_PHOTO_BYTES = 10 * 1024 * 1024

internal class Invite(val token: String, val professionalId: String) {
    val expiresAt = now() + 7 * DAY
    var status = "PENDING"
    fun state(): String = if (status == "PENDING" && now() > expiresAt) "EXPIRED" else status
}

internal class Photo(val bytes: ByteArray, val contentType: String, val version: String)

private fun professionalJson(uid: String): JSONObject {
    val profile = userDoc(uid)
    return JSONObject()
        .put("name", profile?.getString("name").orEmpty())
        .put("crpRegion", profile?.getString("crpRegion").orEmpty())
        .put("crpNumber", crpNumberOnly(profile?.getString("crpNumber"), profile?.getString("crpRegion")))
        .put("verified", profile?.getString("professionalStatus") == "APPROVED")
}

/** Who may see a user's photo or profile: the user, an admin, or the other side of an active link. */
private fun canSee(viewer: Caller, owner: String): Boolean =
    viewer.uid == owner || viewer.isAdmin || isLinked(viewer.uid, owner) || isLinked(owner, viewer.uid)

private fun imageType(bytes: ByteArray): String? = when {
    bytes.size < 12 -> null
    bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() && bytes[2] == 0xFF.toByte() -> "image/jpeg"
    bytes.copyOfRange(0, 8).contentEquals(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)) -> "image/png"
    String(bytes, 0, 4, Charsets.US_ASCII) == "RIFF" && String(bytes, 8, 4, Charsets.US_ASCII) == "WEBP" -> "image/webp"
    else -> null
}

private fun deleteUserData(uid: String) {
    val user = db.collection("users").document(uid)
    for (sub in listOf("checkIns", "metrics", "goals", "consentHistory")) {
        Tasks.await(user.collection(sub).get()).documents.forEach { Tasks.await(user.collection(sub).document(it.id).delete()) }
    }
    userDoc(uid)?.getString("professionalCode")?.takeIf { it.isNotBlank() }?.let { deleteDoc("professionalCodes", it) }
    docsWhere("shares", "professionalId", uid).forEach { deleteDoc("shares", it.id) }
    for (collection in listOf("users", "shares", "sharedSummaries", "professionalApplications")) deleteDoc(collection, uid)
}

private fun Data.forget(uid: String) {
    appointments.values.filter { (it.patientId == uid || it.professionalId == uid) && it.open && it.startsAt > now() }.forEach {
        it.status = "CANCELLED"
        it.cancellationReason = "Conta excluída."
        it.updatedAt = now()
        financeRecords[it.id]?.status = "CANCELLED"
    }
    requests.values.filter { (it.patientId == uid || it.professionalId == uid) && it.status in setOf("PENDING", "WAITING", "OFFERED") }
        .forEach { it.status = "CANCELLED" }
    invites.values.filter { it.professionalId == uid && it.status == "PENDING" }.forEach { it.status = "CANCELLED" }
    acolher.values.filter { it.patientId == uid && it.active }.forEach { it.status = "WITHDRAWN" }
    acolher.values.filter { it.volunteerId == uid && it.active }.forEach { it.releaseVolunteer() }
    photos.remove(uid)
    devices.remove(uid)
    volunteers.remove(uid)
}

// ---- AI stand-ins: plain sentences put together from the values the request sends ----

private fun JSONObject.score(name: String) = optInt(name)

private fun decimal(value: Double): String = "%.1f".format(java.util.Locale("pt", "BR"), value)

private fun average(items: List<JSONObject>, name: String): String = decimal(items.map { it.optDouble(name, 0.0) }.average())

private fun reflection(json: JSONObject): String {
    val mood = json.score("mood")
    val parts = mutableListOf("Hoje você registrou humor $mood/10, ansiedade ${json.score("anxiety")}/10 e energia ${json.score("energy")}/10.")
    json.optJSONObject("recentTrend")?.optDouble("avgMood")?.takeUnless { it.isNaN() }?.let { avg ->
        val shown = decimal(avg)
        parts += when {
            mood > avg + 0.5 -> "Seu humor está acima da sua média recente ($shown)."
            mood < avg - 0.5 -> "Seu humor está abaixo da sua média recente ($shown)."
            else -> "Seu humor segue perto da sua média recente ($shown)."
        }
    }
    val (label, value) = listOf("a ansiedade" to json.score("anxiety"), "a tensão" to json.score("tension")).maxBy { it.second }
    parts += when {
        value >= 7 -> "Como $label está em $value/10, uma pausa curta para respirar pode ajudar antes da próxima tarefa."
        json.score("energy") <= 3 -> "Com a energia em ${json.score("energy")}/10, vale escolher uma ação pequena e possível para hoje."
        else -> "Sua clareza em ${json.score("clarity")}/10 pode apoiar a escolha do próximo passo."
    }
    json.optString("note").trim().takeIf { it.isNotEmpty() }?.let { parts += "Você escreveu: “${it.take(120)}”." }
    return parts.joinToString(" ")
}

private fun supportReply(json: JSONObject): String {
    val message = json.optString("message").trim().replace(Regex("\\s+"), " ")
    val metrics = json.optJSONArray("recentMetrics")?.let { array -> (0 until array.length()).map { array.getJSONObject(it) } }.orEmpty()
    val goals = json.optJSONArray("goals")?.let { array -> (0 until array.length()).map { array.getJSONObject(it) } }.orEmpty()
    val parts = mutableListOf("Você comentou: “${message.take(160)}”.")
    metrics.maxByOrNull { it.optLong("createdAt") }?.let {
        parts += "No seu registro mais recente, o humor estava em ${it.score("mood")}/10 e a ansiedade em ${it.score("anxiety")}/10."
    }
    goals.firstOrNull { !it.optBoolean("completed") }?.let { parts += "Sua meta “${it.optString("title")}” pode orientar um passo pequeno agora." }
    parts += "O que mais pesa para você nisso neste momento?"
    return parts.joinToString(" ")
}

private fun sessionSummary(json: JSONObject): String {
    val alias = json.optString("patientAlias").trim().ifBlank { "Paciente" }
    val checkIns = json.optJSONArray("recentCheckIns")?.let { array -> (0 until array.length()).map { array.getJSONObject(it) } }.orEmpty()
    val goals = json.optJSONArray("goals")?.let { array -> (0 until array.length()).map { array.getJSONObject(it) } }.orEmpty()
    val lines = mutableListOf("Resumo para a sessão — $alias", "Registros considerados: ${checkIns.size}.")
    if (checkIns.isNotEmpty()) {
        lines += "Médias (0 a 10): humor ${average(checkIns, "mood")}, ansiedade ${average(checkIns, "anxiety")}, " +
            "energia ${average(checkIns, "energy")}, tensão ${average(checkIns, "tension")}, clareza ${average(checkIns, "clarity")}."
    }
    checkIns.map { it.optString("note").trim() }.filter { it.isNotEmpty() }.take(3).takeIf { it.isNotEmpty() }
        ?.let { notes -> lines += "Anotações: " + notes.joinToString("; ") { "“${it.take(140)}”" } + "." }
    checkIns.map { it.optString("smallAction").trim() }.filter { it.isNotEmpty() }.take(3).takeIf { it.isNotEmpty() }
        ?.let { lines += "Pequenas ações: ${it.joinToString("; ")}." }
    if (goals.isNotEmpty()) {
        val open = goals.filter { !it.optBoolean("completed") }.map { it.optString("title") }
        lines += "Metas: ${goals.size - open.size} de ${goals.size} concluídas" + if (open.isEmpty()) "." else "; em aberto: ${open.joinToString("; ")}."
    }
    return lines.joinToString("\n")
}

private fun clinicalAnswer(term: String, approach: String): JSONObject {
    val focus = when (approach) {
        "TCC" -> "pensamentos automáticos, emoções e comportamentos"
        "ACT" -> "aceitação, valores e ação comprometida"
        "Terapia do Esquema" -> "esquemas, modos e necessidades emocionais"
        "Humanista" -> "experiência subjetiva, autenticidade e escuta empática"
        "Sistêmica" -> "relações, papéis e padrões familiares"
        else -> "os recursos da abordagem escolhida"
    }
    val quoted = "“$term”"
    return JSONObject()
        .put("suggestion", "Explore situações concretas em que $quoted aparece, observando $focus.")
        .put("possibleQuestion", "Quando $quoted aparece, o que você percebe em si antes, durante e depois?")
        .put("clinicalDirection", "Pela abordagem $approach, organize o trabalho sobre $quoted a partir de $focus, com metas pequenas revistas na sessão seguinte.")
        .put("concept", "$quoted, tal como o paciente descreve, lido pela abordagem $approach com foco em $focus.")
        .put("relatedCharacteristics", JSONArray(listOf("Frequência e intensidade de $quoted", "Contextos em que $quoted aumenta ou diminui", "Efeito de $quoted na rotina e nas relações")))
        .put("possibleQuestions", JSONArray(listOf("Desde quando $quoted está presente?", "O que ajuda quando $quoted fica mais forte?")))
        .put("relatedTechniques", JSONArray(listOf("Registro de situações ligadas a $quoted", "Intervenções de $approach sobre $focus")))
        .put("followUpPoints", JSONArray(listOf("Acompanhar $quoted nos check-ins da semana", "Revisar na próxima sessão o que mudou em $quoted")))
        .put("classifications", JSONArray(listOf("Tema: $term", "Abordagem: $approach")))
        .put("futureReferences", JSONArray(listOf("Retomar $quoted após duas semanas de registros")))
}

internal fun accountRoutes() = with(BackendStandIn) {
    route("POST", "/v1/patient-invites") { call ->
        val invite = Invite(randomToken(), call.user.requirePsychologist().uid)
        data.invites[invite.token] = invite
        ok("url" to "https://consistenciapsi.com/convite/${invite.token}", "token" to invite.token, "expiresAt" to invite.expiresAt)
    }
    route("GET", "/v1/patient-invites/{token}") { call ->
        val invite = data.invites[call.param("token")] ?: fail(404, "invite_unavailable")
        JSONObject().put("status", invite.state()).put("expiresAt", invite.expiresAt).put("professional", professionalJson(invite.professionalId))
    }
    route("POST", "/v1/patient-invites/{token}/accept") { call ->
        val patient = call.user.requirePatient()
        val invite = data.invites[call.param("token")] ?: fail(404, "invite_unavailable")
        when (invite.state()) {
            "EXPIRED" -> fail(410, "invite_expired")
            "PENDING" -> Unit
            else -> fail(409, "invite_unavailable")
        }
        val current = linkedProfessionalId(patient.uid)
        if (current != null && current != invite.professionalId) fail(409, "different_active_professional")
        val professional = userDoc(invite.professionalId) ?: fail(409, "invite_unavailable")
        // The share as linkProfessional writes it; what to share is chosen by the patient afterwards.
        setDoc("shares", patient.uid, mapOf(
            "patientId" to patient.uid, "professionalId" to invite.professionalId,
            "shareSummary" to false, "shareTrends" to false, "shareGoals" to false, "createdAt" to now(),
            "patientDisplayName" to patient.name.take(120),
            "professionalDisplayName" to professional.getString("name").orEmpty().ifBlank { "Psicólogo(a)" },
            "professionalCode" to professional.getString("professionalCode").orEmpty(),
        ))
        invite.status = "ACCEPTED"
        ok("professionalId" to invite.professionalId)
    }
    route("POST", "/v1/patient-links/end") { call ->
        val asked = call.string("patientId").ifBlank { null }
        val patientId = asked ?: call.user.uid
        val professionalId = if (asked == null) linkedProfessionalId(patientId) ?: fail(404, "link_not_found")
        else call.user.requirePsychologist().uid.also { if (!isLinked(it, patientId)) fail(404, "link_not_found") }
        deleteDoc("shares", patientId)
        deleteDoc("sharedSummaries", patientId)
        data.endedLinks += professionalId to patientId
        ok()
    }

    route("PUT", "/v1/account/professional-profile") { call ->
        if (call.user.role != "PSYCHOLOGIST") fail(403, "psychologist_required")
        val name = call.string("name")
        val phone = call.string("phoneNumber").filter(Char::isDigit)
        val skills = call.json.optJSONArray("skills").strings()
        if (name.length < 2 || phone.length !in 10..11 || call.string("approach").length > 160 || skills.size > 10 || skills.any { it.length > 80 }) {
            fail(400, "invalid_profile")
        }
        updateDoc("users", call.user.uid, mapOf(
            "name" to name.take(120), "phoneNumber" to phone,
            "professionalApproach" to call.string("approach"), "professionalSkills" to skills,
        ))
        userDoc(call.user.uid)?.getString("professionalCode")?.takeIf { it.isNotBlank() }?.let { code ->
            if (doc("professionalCodes", code) != null) updateDoc("professionalCodes", code, mapOf("displayName" to name.take(120)))
        }
        ok("name" to name.take(120), "phoneNumber" to phone, "approach" to call.string("approach"), "skills" to JSONArray(skills))
    }
    route("GET", "/v1/professionals/{id}/profile") { call ->
        val id = call.param("id")
        if (!canSee(call.user, id)) fail(403, "forbidden")
        val profile = userDoc(id)?.takeIf { it.getString("role") == "PSYCHOLOGIST" } ?: fail(404, "professional_not_found")
        professionalJson(id)
            .put("approach", profile.getString("professionalApproach").orEmpty())
            .put("skills", JSONArray((profile.get("professionalSkills") as? List<*>).orEmpty().filterIsInstance<String>()))
            .put("photoVersion", data.photos[id]?.version.orEmpty())
    }

    route("PUT", "/v1/account/profile-photo") { call ->
        val uid = call.user.uid
        if (call.body.size > MAX_PHOTO_BYTES) fail(413, "image_too_large")
        val type = imageType(call.body) ?: fail(415, "unsupported_image_format")
        data.photos[uid] = Photo(call.body, type, now().toString())
        ok("photoVersion" to data.photos.getValue(uid).version)
    }
    route("DELETE", "/v1/account/profile-photo") { call -> data.photos.remove(call.user.uid); ok() }
    route("GET", "/v1/profile-photo/{id}") { call ->
        val id = call.param("id")
        if (!canSee(call.user, id)) fail(403, "forbidden")
        val photo = data.photos[id] ?: fail(404, "photo_not_found")
        Reply(200, photo.bytes, photo.contentType)
    }

    route("PUT", "/v1/notifications/device") { call ->
        val token = call.requireString("token")
        val devices = data.devices.getOrPut(call.user.uid) { mutableSetOf() }
        if (call.json.optBoolean("agendaNotificationsEnabled", true)) devices += token else devices -= token
        ok()
    }
    route("DELETE", "/v1/notifications/device") { call ->
        val token = call.query["token"]
        if (token.isNullOrBlank()) data.devices.remove(call.user.uid) else data.devices[call.user.uid]?.remove(token)
        ok()
    }

    route("DELETE", "/v1/account/delete") { call ->
        val uid = call.user.uid
        deleteUserData(uid)
        data.forget(uid)
        FirebaseAuth.getInstance().deleteUser(uid)
        ok()
    }

    route("POST", "/v1/reflections") { call ->
        for (name in listOf("mood", "anxiety", "energy")) if (call.requireLong(name) !in 0..10) fail(400, "invalid_check_in")
        data.useAi(call.user.uid)
        JSONObject().put("reflection", reflection(call.json))
    }
    route("POST", "/v1/support-chat") { call ->
        call.requireString("message")
        data.useAi(call.user.uid)
        JSONObject().put("reply", supportReply(call.json))
    }
    route("POST", "/v1/session-summary") { call ->
        data.useAi(call.user.uid)
        JSONObject().put("summary", sessionSummary(call.json))
    }
    route("POST", "/v1/clinical-assistant/query") { call ->
        call.user.requirePsychologist()
        val term = call.string("term").take(500).ifBlank { fail(400, "invalid_clinical_query") }
        data.useAi(call.user.uid)
        JSONObject().put("result", clinicalAnswer(term, call.string("approach").ifBlank { "Outra" }))
    }
}
