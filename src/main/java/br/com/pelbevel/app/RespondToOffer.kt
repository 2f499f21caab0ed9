package br.com.pelbevel.app

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Responde (aceita ou recusa) a uma oferta de uma solicitação de atendimento,
 * via [BackendTelehealthGateway.postJsonResult].
 */
internal suspend fun BackendTelehealthGateway.respondToOffer(
    context: Context,
    requestId: String,
    accept: Boolean
): String = withContext(Dispatchers.IO) {
    val path = "/v1/telehealth/requests/${requestId.trim()}/respond-offer"
    val body = JSONObject().put("accept", accept)
    BackendTelehealthGateway.postJsonResult(context, path, body)
}
