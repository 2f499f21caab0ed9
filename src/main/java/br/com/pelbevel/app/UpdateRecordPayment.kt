/*
 * Saves a new payment status and received amount for one finance record, then reloads the finance
 * state. If FinanceGateway returns false, recordToEdit stays set and the error is shown in the
 * record's own message. On success the editor is closed by clearing recordToEdit before the
 * reload. The screen-wide confirmation follows only a reload that produced a snapshot.
 */
package br.com.pelbevel.app

import android.content.Context

import androidx.compose.runtime.MutableState

internal suspend fun updateRecordPayment(
    context: Context,
    record: FinanceRecord,
    selectedStatus: FinancePaymentStatus,
    receivedCents: Long?,
    recordToEdit: MutableState<FinanceRecord?>,
    vm: ConsistenciaViewModel,
    accountId: String,
    loading: MutableState<Boolean>,
    period: MutableState<FinancePeriod>,
    reloadGeneration: MutableState<Int>,
    snapshot: MutableState<ProfessionalFinanceSnapshot?>,
    periodTime: MutableState<Long>,
    selectedMethods: MutableState<Set<String>>,
    pixKey: MutableState<String>,
    transferBank: MutableState<String>,
    transferAgency: MutableState<String>,
    transferAccount: MutableState<String>,
    message: MutableState<String>,
    messageIsError: MutableState<Boolean>,
    recordMessage: MutableState<String?>,
    recordSaving: MutableState<Boolean>
) {
    try {
        // The record is identified to the gateway by its appointmentId, and a null receivedCents
        // is passed through unchanged.
        val ok = FinanceGateway.updateRecord(context, record.appointmentId, selectedStatus, receivedCents)
        if (!ok) {
            recordMessage.value = "Não foi possível atualizar o pagamento. Tente novamente."
            return
        }
        recordToEdit.value = null
        reloadFinance(
            vm,
            context,
            accountId,
            loading,
            period,
            reloadGeneration,
            snapshot,
            periodTime,
            selectedMethods,
            pixKey,
            transferBank,
            transferAgency,
            transferAccount,
            message,
            messageIsError
        )
        // A null snapshot means the reload failed and already reported its own message.
        if (snapshot.value != null) {
            message.value = "Situação financeira atualizada."
            messageIsError.value = false
        }
    } finally {
        // This runs on every exit, including the early return and any exception, so the saving
        // flag is always cleared.
        recordSaving.value = false
    }
}
