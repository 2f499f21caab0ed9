/*
 * Refreshes the request state every 30 seconds until the calling coroutine is cancelled.
 */
package br.com.pelbevel.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * Fetching is skipped while showForm is true, but the 30-second delay still runs on each loop.
 */
suspend fun pollAcolherPatient(showForm: MutableState<Boolean>, context: Context, user: LocalUser, busy: MutableState<Boolean>, message: MutableState<String>, request: MutableState<JSONObject?>, loaded: MutableState<Boolean>, ) { while (true) { if (!showForm.value) performRequest(context, user, busy, message, request, loaded); delay(30_000) } }
