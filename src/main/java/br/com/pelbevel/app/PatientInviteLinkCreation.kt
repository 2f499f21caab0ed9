package br.com.pelbevel.app

import android.content.Context

import androidx.compose.runtime.MutableState

/**
 * On failure, link keeps its previous value. Loading is cleared after either outcome.
 */
internal suspend fun createPatientInviteLink(
    context: Context,
    link: MutableState<String?>,
    status: MutableState<String>,
    loading: MutableState<Boolean>
) {
    // The gateway reports failures through its Result rather than by throwing
    PatientInviteGateway.create(context)
        .onSuccess { link.value = it }
        .onFailure { status.value = it.message ?: "Não foi possível criar o convite." }
        .also { loading.value = false }
}
