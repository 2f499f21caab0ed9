/*
 * Maps a confirmed action string to one acolherVolunteerPerform call, which shares all the Compose
 * states, then clears confirmAction.
 */
package br.com.pelbevel.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** Runs the confirmed volunteer action (leave, close, or offer on a request), then clears the pending confirmation. */
internal suspend fun runVolunteerAction(
    action: String,
    context: Context,
    user: LocalUser,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    enabled: MutableState<Boolean>,
    active: MutableState<JSONObject?>,
    rows: MutableState<List<JSONObject>>,
    nextCursor: MutableState<String?>,
    confirmAction: MutableState<String?>
) {
    // Only LEAVE and CLOSE are fixed codes; any other value is URL-encoded into an offer path as a
    // request id, so "a b" gives requests/a%20b/offer. LEAVE passes no path and uses that
    // parameter's default.
    when (action) {
        "LEAVE" -> acolherVolunteerPerform(context, user, busy, message, enabled, active, rows, nextCursor, method = "PUT", body = JSONObject().put("enabled", false))
        "CLOSE" -> acolherVolunteerPerform(context, user, busy, message, enabled, active, rows, nextCursor, method = "POST", path = "volunteer/close", body = JSONObject())
        else -> acolherVolunteerPerform(context, user, busy, message, enabled, active, rows, nextCursor, method = "POST", path = "requests/${Uri.encode(action)}/offer", body = JSONObject())
    }
    // Runs only after the suspend call returns, so the confirmation stays set while the request
    // runs, and is not cleared if it throws.
    confirmAction.value = null
}
