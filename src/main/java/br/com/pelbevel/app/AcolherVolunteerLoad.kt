/*
 * Loads the volunteer state by passing only the state holders to acolherVolunteerPerform, so that
 * function's default method and body apply.
 */
package br.com.pelbevel.app

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun acolherVolunteerLoad(
    context: Context,
    user: LocalUser,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    enabled: MutableState<Boolean>,
    active: MutableState<JSONObject?>,
    rows: MutableState<List<JSONObject>>,
    nextCursor: MutableState<String?>
) = acolherVolunteerPerform(context, user, busy, message, enabled, active, rows, nextCursor)
