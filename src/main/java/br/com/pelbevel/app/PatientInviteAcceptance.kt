/*
 * Confirms a pending patient invite through the gateway and reports the outcome in Compose state;
 * busy is set back to false after either success or failure.
 */
package br.com.pelbevel.app

import android.content.Context

import androidx.compose.runtime.MutableState

internal suspend fun acceptPatientInvite(
    context: Context,
    token: String,
    model: ConsistenciaViewModel,
    accepted: MutableState<Boolean>,
    status: MutableState<String>,
    busy: MutableState<Boolean>
) {
    // The gateway reports failures through its Result rather than by throwing
    PatientInviteGateway.accept(context, token)
        .onSuccess {
            accepted.value = true
            // Clearing the stored token makes PatientInviteStore.hasPending return false
            // afterwards.
            PatientInviteStore.clear(context)
            model.refreshAfterPatientInvite()
            status.value = "Seu profissional agora está conectado à sua conta no Consistência."
        }
        .onFailure { status.value = it.message ?: "Não foi possível confirmar." }
        .also { busy.value = false }
}
