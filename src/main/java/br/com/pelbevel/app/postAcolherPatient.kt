/*
 * Submits a form body with POST through performRequest, and in the trailing callback it passes,
 * hides the form and shows the status view.
 */
package br.com.pelbevel.app

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Hiding the form also lets pollAcolherPatient resume fetching, since it skips requests while
 * showForm is true.
 */
suspend fun postAcolherPatient(body: JSONObject, showForm: MutableState<Boolean>, showStatus: MutableState<Boolean>, context: Context, user: LocalUser, busy: MutableState<Boolean>, message: MutableState<String>, request: MutableState<JSONObject?>, loaded: MutableState<Boolean>, ) { performRequest(context, user, busy, message, request, loaded, method = "POST", body = body) { showForm.value = false; showStatus.value = true } }
