/*
 * Reports to FinanceGateway that the patient paid one appointment by PIX, setting reportingPayment
 * for the length of the suspend call. On success it shows a confirmation and reloads that
 * appointment's finance block; on failure it shows an error.
 */
package br.com.pelbevel.app

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun patientNextSessionReportPixPayment(
    context: Context,
    appointmentId: String,
    reportingPayment: MutableState<Boolean>,
    message: MutableState<String>,
    messageIsError: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    data: MutableState<PatientFinanceSelfView>,
    selectedMethod: MutableState<String>,
) {
    // Set before the call so the UI can show that the report is pending while the function
    // suspends.
    reportingPayment.value = true
    val ok = FinanceGateway.reportPayment(
        context = context,
        appointmentId = appointmentId,
        paymentMethod = "PIX",
    )
    reportingPayment.value = false
    if (ok) {
        message.value =
            "Pagamento informado. Aguardando confirmação do profissional."
        messageIsError.value = false
        // Only the success path reloads. It refreshes data and selectedMethod for the same
        // appointmentId so the screen shows the reported payment.
        patientNextSessionFinanceBlockReload(
            context = context,
            loading = loading,
            data = data,
            appointmentId = appointmentId,
            selectedMethod = selectedMethod,
        )
    } else {
        message.value = "Não foi possível informar o pagamento."
        messageIsError.value = true
    }
}
