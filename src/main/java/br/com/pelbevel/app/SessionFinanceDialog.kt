package br.com.pelbevel.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** Reads the session's record again; the choice and the partial amount start from what it holds. */
internal suspend fun reloadSessionFinance(
    context: Context,
    loading: MutableState<Boolean>,
    appointmentId: String,
    record: MutableState<FinanceRecord?>,
    selectedStatus: MutableState<FinancePaymentStatus>,
    partialValue: MutableState<String>,
) {
    loading.value = true
    val loaded = FinanceGateway.loadRecord(context, appointmentId)
    loading.value = false
    record.value = loaded
    if (loaded != null) {
        selectedStatus.value = loaded.status
        partialValue.value = if (loaded.status == FinancePaymentStatus.PARTIAL) financeAmountText(loaded.amountReceivedCents) else ""
    }
}

/** One session's finance: its value, what was received and its payment status, which can be changed. */
@Composable
internal fun SessionFinanceDialog(appointmentId: String, patientName: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(true) }
    val record = remember { mutableStateOf<FinanceRecord?>(null) }
    val selectedStatus = remember { mutableStateOf(FinancePaymentStatus.RECEIVABLE) }
    val partialValue = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val messageIsError = remember { mutableStateOf(false) }
    LaunchedEffect(appointmentId) { refreshSessionFinance(context, loading, appointmentId, record, selectedStatus, partialValue) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Financeiro da sessão") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                val current = record.value
                when {
                    current != null -> {
                        Text("$patientName • ${financeDate(current.sessionDate)}")
                        Text("Valor: ${financeMoney(current.amountCents)} • Recebido: ${financeMoney(current.amountReceivedCents)}")
                        FinanceStatusPicker(selectedStatus, partialValue)
                    }
                    loading.value -> Text("Carregando…")
                    else -> Text("Não foi possível carregar o financeiro desta sessão.")
                }
                if (message.value.isNotBlank()) {
                    Text(message.value, color = if (messageIsError.value) MaterialTheme.colorScheme.error else FinancePalette.teal)
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = record.value != null && !saving.value,
                onClick = {
                    val partial = FinancePanoramaData.expenseAmount(partialValue.value)
                    if (selectedStatus.value == FinancePaymentStatus.PARTIAL && partial == null) {
                        message.value = "Informe o valor recebido, como 80,00."
                        messageIsError.value = true
                    } else {
                        scope.launch {
                            saveSessionFinance(
                                context, appointmentId, partial.takeIf { selectedStatus.value == FinancePaymentStatus.PARTIAL },
                                saving, selectedStatus, message, messageIsError, loading, record, partialValue,
                            )
                        }
                    }
                },
            ) { Text(if (saving.value) "Salvando…" else "Salvar situação") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Fechar") } },
    )
}
