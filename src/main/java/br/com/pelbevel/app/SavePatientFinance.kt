/*
 * Saves a patient's finance value and active flag and reports the outcome through the caller's
 * states. On success it confirms, waits, reloads the detail and then collapses. On failure it only
 * sets an error message.
 */
package br.com.pelbevel.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun savePatientFinance(
    context: Context,
    patientId: String,
    cents: Long,
    onSavedAndCollapse: () -> Unit,
    saving: MutableState<Boolean>,
    saved: MutableState<Boolean>,
    message: MutableState<String?>,
    active: MutableState<Boolean>,
    messageIsError: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    detail: MutableState<PatientFinanceDetail?>,
    valueText: MutableState<String>,
) {
    saving.value = true
    saved.value = false
    // Clears the previous result so it does not stay visible while saving.
    message.value = null
    // Active is read at call time, so the toggle's current value is sent.
    val ok = FinanceGateway.savePatientProfile(context, patientId, cents, active.value)
    saving.value = false
    if (ok) {
        saved.value = true
        message.value = "✓ Valor e status salvos."
        messageIsError.value = false
        // Keep the confirmation visible briefly before reloading and collapsing.
        delay(900)
        // Runs before onSavedAndCollapse, so the states hold fresh data when the form closes.
        reloadPatientFinance(context, patientId, loading, detail, valueText, active)
        onSavedAndCollapse()
    } else {
        message.value = "Não foi possível salvar."
        messageIsError.value = true
    }
}
