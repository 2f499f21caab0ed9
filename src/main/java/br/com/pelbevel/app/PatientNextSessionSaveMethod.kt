/*
 * Saves the payment method chosen for one appointment, read from selectedMethod, and sets
 * savingMethod while the call is in progress. On success it confirms the save and reloads that
 * appointment's finance block; otherwise it shows an error.
 */
package br.com.pelbevel.app

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun patientNextSessionSaveMethod(
    context: Context,
    appointmentId: String,
    savingMethod: MutableState<Boolean>,
    selectedMethod: MutableState<String>,
    message: MutableState<String>,
    messageIsError: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    data: MutableState<PatientFinanceSelfView>,
) {
    savingMethod.value = true
    // Unlike the preferred-method save, this does not check for a blank selection and passes the
    // value to the gateway as it is.
    val ok = FinanceGateway.saveSessionPaymentMethod(
        context = context,
        appointmentId = appointmentId,
        method = selectedMethod.value,
    )
    savingMethod.value = false
    if (ok) {
        message.value = "✓ Forma desta sessão salva."
        messageIsError.value = false
        // The reload runs only after a successful save, for the same appointment and with the same
        // state holders.
        patientNextSessionFinanceBlockReload(
            context = context,
            loading = loading,
            data = data,
            appointmentId = appointmentId,
            selectedMethod = selectedMethod,
        )
    } else {
        message.value = "Não foi possível salvar a forma de pagamento."
        messageIsError.value = true
    }
}
