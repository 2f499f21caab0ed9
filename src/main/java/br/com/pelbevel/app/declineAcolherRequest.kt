/*
 * Declines the current offer by POSTing accept set to false, with its offerId, to me/respond
 * through performRequest.
 */
package br.com.pelbevel.app

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Unlike acceptance, no contact authorization or consent version is sent, and a null request
 * leaves offerId out.
 */
suspend fun declineAcolherRequest(request: MutableState<JSONObject?>, context: Context, user: LocalUser, busy: MutableState<Boolean>, message: MutableState<String>, loaded: MutableState<Boolean>, ) { val current = request.value; performRequest(context, user, busy, message, request, loaded, method = "POST", path = "me/respond", body = JSONObject().put("offerId", current?.optString("offerId")).put("accept", false)) }
