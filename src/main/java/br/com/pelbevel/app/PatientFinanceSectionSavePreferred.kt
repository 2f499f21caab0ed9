/*
 * Saves the patient's preferred payment method through FinanceGateway and writes the outcome to
 * the shared message state. On success it reloads the finance section, passing it the same
 * selectedMethod state.
 */
package br.com.pelbevel.app

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun patientFinanceSectionSavePreferred(
    context: Context,
    selectedMethod: MutableState<String>,
    message: MutableState<String>,
    messageIsError: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    view: MutableState<PatientFinanceSelfView>,
) {
    // A blank selection short-circuits before the gateway is called and is treated as a failure,
    // so it shows the error message.
    val ok =
        selectedMethod.value.isNotBlank() &&
            FinanceGateway.savePreferredMethod(context, selectedMethod.value)
    if (ok) {
        message.value = "✓ Forma preferencial salva."
        messageIsError.value = false
        patientFinanceSectionReload(
            context = context,
            loading = loading,
            view = view,
            selectedMethod = selectedMethod,
        )
    } else {
        message.value = "Não foi possível atualizar agora."
        messageIsError.value = true
    }
}
