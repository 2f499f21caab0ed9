/*
 * Accepts the current offer by POSTing its offerId to me/respond through performRequest, which
 * receives the shared busy, message, request and loaded states.
 */
package br.com.pelbevel.app

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * If request holds null, offerId is left out of the body, because JSONObject.put with a null value
 * adds no key; acceptance also sends authorizeContact and a consentVersion.
 */
suspend fun acceptAcolherRequest(request: MutableState<JSONObject?>, context: Context, user: LocalUser, busy: MutableState<Boolean>, message: MutableState<String>, loaded: MutableState<Boolean>, ) { val current = request.value; performRequest(context, user, busy, message, request, loaded, method = "POST", path = "me/respond", body = JSONObject().put("offerId", current?.optString("offerId")).put("accept", true).put("authorizeContact", true).put("consentVersion", "acolher-20261004-v1")) }
