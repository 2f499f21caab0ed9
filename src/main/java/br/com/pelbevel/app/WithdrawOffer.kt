/*
 * Withdraws the offer on a telehealth request by posting an empty JSON object through the
 * gateway's shared helper on the IO dispatcher, and returns the helper's string result.
 */
package br.com.pelbevel.app

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun BackendTelehealthGateway.withdrawOffer(context: Context, requestId: String): String = withContext(Dispatchers.IO) {
    BackendTelehealthGateway.postJsonResult(
        context,
        "/v1/telehealth/requests/${requestId.trim()}/withdraw-offer",
        JSONObject()
    )
}
