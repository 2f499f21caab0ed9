package br.com.pelbevel.app

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Sends a DELETE through performRequest, and its onSuccess callback hides the withdraw
 * confirmation.
 */
suspend fun acolherPatientWithdraw(
    context: Context,
    user: LocalUser,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    request: MutableState<JSONObject?>,
    loaded: MutableState<Boolean>,
    withdrawConfirmation: MutableState<Boolean>
) = performRequest(
    context,
    user,
    busy,
    message,
    request,
    loaded,
    "DELETE",
    onSuccess = { withdrawConfirmation.value = false }
)
