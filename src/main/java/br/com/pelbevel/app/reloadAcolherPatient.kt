/*
 * Reloads the request state with the same call as loadAcolherPatient, relying on performRequest's
 * defaults for method, path and body.
 */
package br.com.pelbevel.app

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun reloadAcolherPatient(context: Context, user: LocalUser, busy: MutableState<Boolean>, message: MutableState<String>, request: MutableState<JSONObject?>, loaded: MutableState<Boolean>, ) { performRequest(context, user, busy, message, request, loaded) }
