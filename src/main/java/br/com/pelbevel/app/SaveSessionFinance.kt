/*
 * Saves the chosen payment status and optional partial amount for one appointment and reports the
 * result. Only a successful save reloads the record from stored data.
 */
package br.com.pelbevel.app

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun saveSessionFinance(
    context: Context,
    appointmentId: String,
    partialCents: Long?,
    saving: MutableState<Boolean>,
    selectedStatus: MutableState<FinancePaymentStatus>,
    message: MutableState<String>,
    messageIsError: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    record: MutableState<FinanceRecord?>,
    partialValue: MutableState<String>,
) {
    saving.value = true
    // Read once here, so a status picked while the request runs is not sent.
    val status = selectedStatus.value
    val ok = FinanceGateway.updateRecord(context, appointmentId, status, partialCents)
    saving.value = false
    if (ok) {
        message.value = "✓ Situação financeira salva."
        messageIsError.value = false
        // Reloading overwrites the selected status and partial text with what was stored.
        reloadSessionFinance(context, loading, appointmentId, record, selectedStatus, partialValue)
    } else {
        message.value = "Não foi possível salvar agora."
        messageIsError.value = true
    }
}
