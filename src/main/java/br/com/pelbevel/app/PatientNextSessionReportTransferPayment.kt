/*
 * Follows the same flow as the PIX report but sends the TRANSFER method. reportingPayment is set
 * around the gateway call. Success sets a waiting message and reloads the appointment's finance
 * block; failure sets an error message and does not reload.
 */
package br.com.pelbevel.app

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun patientNextSessionReportTransferPayment(
    context: Context,
    appointmentId: String,
    reportingPayment: MutableState<Boolean>,
    message: MutableState<String>,
    messageIsError: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    data: MutableState<PatientFinanceSelfView>,
    selectedMethod: MutableState<String>,
) {
    // Raised before suspending and lowered as soon as the call returns, before any message is
    // written.
    reportingPayment.value = true
    val ok = FinanceGateway.reportPayment(
        context = context,
        appointmentId = appointmentId,
        paymentMethod = "TRANSFER",
    )
    reportingPayment.value = false
    if (ok) {
        message.value = "Aguardando confirmação do profissional."
        messageIsError.value = false
        // Because only a successful report reloads, a failed report leaves data and selectedMethod
        // unchanged.
        patientNextSessionFinanceBlockReload(
            context = context,
            loading = loading,
            data = data,
            appointmentId = appointmentId,
            selectedMethod = selectedMethod,
        )
    } else {
        message.value = "Não foi possível informar a transferência."
        messageIsError.value = true
    }
}
