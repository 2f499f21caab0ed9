/*
 * Calls acolherVolunteerPerform at once and then again every 30 seconds with no end; the loop
 * stops only when the calling coroutine is cancelled, which delay responds to.
 */
package br.com.pelbevel.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import org.json.JSONObject

internal suspend fun acolherVolunteerPolling(
    context: Context,
    user: LocalUser,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    enabled: MutableState<Boolean>,
    active: MutableState<JSONObject?>,
    rows: MutableState<List<JSONObject>>,
    nextCursor: MutableState<String?>
) {
    while (true) {
        acolherVolunteerPerform(context, user, busy, message, enabled, active, rows, nextCursor)
        delay(30_000)
    }
}
