/*
 * Loads the request state by calling performRequest with only the shared states, so its default
 * method, path and body apply.
 */
package br.com.pelbevel.app

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun loadAcolherPatient(context: Context, user: LocalUser, busy: MutableState<Boolean>, message: MutableState<String>, request: MutableState<JSONObject?>, loaded: MutableState<Boolean>, ) { performRequest(context, user, busy, message, request, loaded) }
