/*
 * Posts an offer for a waitlisted telehealth request on the IO dispatcher, to a path built from
 * the trimmed request id, and returns whatever String BackendTelehealthGateway.postJsonResult
 * produces for it.
 */
package br.com.pelbevel.app

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun BackendTelehealthGateway.offerWaitlistSlot(
    context: Context,
    requestId: String,
    startsAt: Long,
    durationMinutes: Int,
    meetingUrl: String,
    note: String
): String {
    return withContext(Dispatchers.IO) {
        val path = "/v1/telehealth/requests/${requestId.trim()}/offer"
        val body = JSONObject()
            .put("requestedStartAt", startsAt)
            .put("durationMinutes", durationMinutes)
            .put("meetingUrl", meetingUrl.trim())
            .put("note", note.trim().take(500))
        BackendTelehealthGateway.postJsonResult(context, path, body)
    }
}
