// Stand-in for the app's backend: Consistência Acolher (/v1/acolher/...), free first support.
// A patient asks for support with a form ("me"); volunteer psychologists page through the open
// requests, offer on one, and the patient accepts (the contact is shared) or declines.
package br.com.pelbevel.app.backend

import org.json.JSONArray
import org.json.JSONObject

private const val PAGE_SIZE = 10

internal class AcolherRequest(val id: String, val patientId: String, val form: JSONObject) {
    val createdAt = now()
    var updatedAt = createdAt
    var status = "OPEN"
    var volunteerId = ""
    var offerId = ""
    val active: Boolean get() = status in setOf("OPEN", "OFFERED", "MATCHED")

    /** A volunteer steps out: an unanswered offer goes back to the queue, an agreed contact is closed. */
    fun releaseVolunteer() {
        if (status == "MATCHED") status = "CLOSED" else if (status == "OFFERED") {
            status = "OPEN"
            volunteerId = ""
            offerId = ""
        }
        updatedAt = now()
    }

    /** What anyone browsing the queue sees: no name and no contact. */
    fun publicJson(): JSONObject = JSONObject()
        .put("id", id).put("status", status).put("createdAt", createdAt).put("updatedAt", updatedAt)
        .put("city", form.optString("city")).put("state", form.optString("state"))
        .put("conditions", form.optString("conditions")).put("availability", form.optString("availability"))

    fun patientJson(): JSONObject = publicJson().put("offerId", offerId).apply {
        if (volunteerId.isNotEmpty()) {
            val volunteer = userDoc(volunteerId)
            put("professional", JSONObject()
                .put("name", volunteer?.getString("name").orEmpty())
                .put("crp", volunteer?.getString("crpNumber").orEmpty())
                .apply { if (status == "MATCHED") put("phone", volunteer?.getString("phoneNumber").orEmpty()).put("email", volunteer?.getString("email").orEmpty()) })
        }
    }

    fun volunteerJson(): JSONObject = publicJson().apply {
        if (status == "MATCHED") put("patientName", displayName(patientId)).put("contact", form.optString("contact"))
    }
}

private fun Data.patientRequest(uid: String): AcolherRequest? = acolher.values.lastOrNull { it.patientId == uid && it.active }

private fun Data.volunteerActive(uid: String): AcolherRequest? =
    acolher.values.firstOrNull { it.volunteerId == uid && (it.status == "OFFERED" || it.status == "MATCHED") }

private fun Data.page(uid: String, cursor: Int): JSONObject {
    val open = acolher.values.filter { it.status == "OPEN" && it.patientId != uid }
    val page = open.drop(cursor).take(PAGE_SIZE)
    val next = cursor + page.size
    return JSONObject().put("requests", JSONArray(page.map { it.publicJson() }))
        .put("nextCursor", if (next < open.size) next.toString() else JSONObject.NULL)
}

private fun Data.volunteerView(uid: String): JSONObject {
    val enabled = volunteers[uid] == true
    val view = if (enabled) page(uid, 0) else JSONObject().put("requests", JSONArray()).put("nextCursor", JSONObject.NULL)
    return view.put("enabled", enabled).put("active", volunteerActive(uid)?.volunteerJson() ?: JSONObject.NULL)
}

private fun patientView(request: AcolherRequest?): JSONObject = JSONObject().put("request", request?.patientJson() ?: JSONObject.NULL)

private fun Call.validForm(): JSONObject {
    val json = json
    when {
        !json.optBoolean("consent") -> fail(400, "consent_required")
        !json.optBoolean("adult") -> fail(400, "adult_required")
        !json.optBoolean("supportDeclaration") -> fail(400, "support_declaration_required")
        !json.optBoolean("contactConsent") -> fail(400, "contact_consent_required")
    }
    val contact = string("contact")
    val digits = contact.filter(Char::isDigit)
    if (!(contact.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) || digits.length in 10..13 && contact.none(Char::isLetter))) fail(400, "invalid_contact")
    if (string("city").length < 2 || !string("state").matches(Regex("[A-Za-z]{2}"))) fail(400, "location_required")
    if (string("conditions").isBlank() || string("availability").isBlank()) fail(400, "conditions_and_availability_required")
    return JSONObject()
        .put("contact", contact).put("city", string("city").take(80)).put("state", string("state").uppercase())
        .put("conditions", string("conditions").take(1000)).put("availability", string("availability").take(500))
        .put("consentVersion", string("consentVersion"))
}

internal fun acolherRoutes() = with(BackendStandIn) {
    route("GET", "/v1/acolher/me") { call ->
        patientView(data.acolher.values.lastOrNull { it.patientId == call.user.uid && it.status != "WITHDRAWN" })
    }
    route("POST", "/v1/acolher/me") { call ->
        val uid = call.user.requirePatient().uid
        val form = call.validForm()
        if (data.patientRequest(uid) != null) fail(409, "request_already_active")
        val request = AcolherRequest(newId(), uid, form)
        data.acolher[request.id] = request
        patientView(request)
    }
    route("DELETE", "/v1/acolher/me") { call ->
        val request = data.patientRequest(call.user.uid) ?: fail(409, "request_unavailable")
        request.releaseVolunteer()
        request.status = "WITHDRAWN"
        patientView(null)
    }
    route("POST", "/v1/acolher/me/respond") { call ->
        val request = data.patientRequest(call.user.uid) ?: fail(409, "request_unavailable")
        if (request.status != "OFFERED" || request.offerId != call.string("offerId")) fail(409, "offer_changed")
        if (call.json.optBoolean("accept")) {
            if (!call.json.optBoolean("authorizeContact")) fail(400, "contact_consent_required")
            if (data.volunteers[request.volunteerId] != true) {
                request.releaseVolunteer()
                fail(409, "professional_unavailable")
            }
            request.status = "MATCHED"
            request.updatedAt = now()
        } else {
            request.releaseVolunteer()
        }
        patientView(request)
    }

    route("GET", "/v1/acolher/volunteer") { call -> data.volunteerView(call.user.uid) }
    route("PUT", "/v1/acolher/volunteer") { call ->
        val uid = call.user.uid
        if (call.json.optBoolean("enabled")) {
            if (!call.user.isApprovedPsychologist) fail(403, "approved_psychologist_required")
            if (!call.json.optBoolean("acceptedTerms")) fail(400, "volunteer_terms_required")
            if (!call.json.optBoolean("proBono")) fail(400, "volunteer_required")
            data.volunteers[uid] = true
        } else {
            data.volunteers.remove(uid)
            data.volunteerActive(uid)?.releaseVolunteer()
        }
        data.volunteerView(uid)
    }
    route("POST", "/v1/acolher/volunteer/close") { call ->
        val uid = call.user.uid
        (data.volunteerActive(uid) ?: fail(409, "request_unavailable")).releaseVolunteer()
        data.volunteerView(uid)
    }
    route("GET", "/v1/acolher/requests") { call ->
        if (data.volunteers[call.user.uid] != true) fail(403, "volunteer_required")
        data.page(call.user.uid, call.query["cursor"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0)
    }
    route("POST", "/v1/acolher/requests/{id}/offer") { call ->
        val uid = call.user.uid
        if (!call.user.isApprovedPsychologist) fail(403, "approved_psychologist_required")
        if (data.volunteers[uid] != true) fail(403, "volunteer_required")
        if (data.volunteerActive(uid) != null) fail(409, "active_contact_exists")
        val request = data.acolher[call.param("id")]?.takeIf { it.status == "OPEN" } ?: fail(409, "request_unavailable")
        request.status = "OFFERED"
        request.volunteerId = uid
        request.offerId = newId()
        request.updatedAt = now()
        data.volunteerView(uid)
    }
}
