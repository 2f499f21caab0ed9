/*
 * Builds the opt-in body for volunteering and hands it, with every state holder passed through
 * unchanged, to acolherVolunteerPerform as a PUT.
 */
package br.com.pelbevel.app

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun acolherVolunteerEnable(
    context: Context,
    user: LocalUser,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    enabled: MutableState<Boolean>,
    active: MutableState<JSONObject?>,
    rows: MutableState<List<JSONObject>>,
    nextCursor: MutableState<String?>
) {
    // All three flags are sent as true, and the consent version string is sent exactly as written.
    val body = JSONObject()
        .put("enabled", true)
        .put("acceptedTerms", true)
        .put("proBono", true)
        .put("consentVersion", "acolher-20261004-v1")
    acolherVolunteerPerform(
        context,
        user,
        busy,
        message,
        enabled,
        active,
        rows,
        nextCursor,
        method = "PUT",
        body = body
    )
}
