package br.com.pelbevel.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** Reads the patient's finance; the value field and the active switch start from it. */
internal suspend fun reloadPatientFinance(
    context: Context,
    patientId: String,
    loading: MutableState<Boolean>,
    detail: MutableState<PatientFinanceDetail?>,
    valueText: MutableState<String>,
    active: MutableState<Boolean>,
) {
    loading.value = true
    val loaded = FinanceGateway.loadPatientDetail(context, patientId)
    loading.value = false
    detail.value = loaded
    if (loaded != null) {
        valueText.value = if (loaded.sessionValueCents > 0) financeAmountText(loaded.sessionValueCents) else ""
        active.value = loaded.active
    }
}

/** A patient's finance: sessions, received and pending totals, the session value and the status. */
@Composable
internal fun PatientFinanceProfile(patientId: String, onCollapse: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(true) }
    val detail = remember { mutableStateOf<PatientFinanceDetail?>(null) }
    val valueText = remember { mutableStateOf("") }
    val active = remember { mutableStateOf(true) }
    val saving = remember { mutableStateOf(false) }
    val saved = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val messageIsError = remember { mutableStateOf(false) }
    LaunchedEffect(patientId) { reloadPatientFinance(context, patientId, loading, detail, valueText, active) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        val current = detail.value
        if (current == null) {
            Text(if (loading.value) "Carregando…" else "Não foi possível carregar o financeiro do paciente.")
            if (!loading.value) {
                Button(
                    onClick = { scope.launch { reloadPatientFinance(context, patientId, loading, detail, valueText, active) } },
                    content = FinancePanoramaContent.retryButtonContent,
                )
            }
            return@Column
        }
        Text("Sessões: ${current.totalSessions} • pagas: ${current.paidSessions} • pendentes: ${current.pendingSessions}")
        Text("Recebido: ${financeMoney(current.totalReceivedCents)} • Pendente: ${financeMoney(current.totalPendingCents)}")
        if (current.lastPaymentAt > 0) Text("Último pagamento: ${financeDate(current.lastPaymentAt)}", style = MaterialTheme.typography.bodySmall)
        OutlinedTextField(valueText.value, { valueText.value = it; saved.value = false }, Modifier.fillMaxWidth(), label = { Text("Valor da sessão (R$)") }, singleLine = true)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Switch(checked = active.value, onCheckedChange = { active.value = it; saved.value = false })
            Text(if (active.value) "  Paciente ativo" else "  Paciente inativo")
        }
        message.value?.let { Text(it, color = if (messageIsError.value) MaterialTheme.colorScheme.error else FinancePalette.teal) }
        Button(
            enabled = !saving.value,
            onClick = {
                val cents = FinancePanoramaData.expenseAmount(valueText.value)
                if (cents == null) {
                    message.value = "Informe o valor da sessão, como 150,00."
                    messageIsError.value = true
                } else {
                    scope.launch {
                        savePatientFinance(context, patientId, cents, onCollapse, saving, saved, message, active, messageIsError, loading, detail, valueText)
                    }
                }
            },
        ) { Text(if (saving.value) "Salvando…" else "Salvar valor e status") }
    }
}
