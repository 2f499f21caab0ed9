/*
 * Shows the finance screen's three dialogs and the payment-status picker they share, all read from
 * and written to the fields of a FinancePanoramaState. The receipt list shows the snapshot's
 * receivable records; picking one sets recordToEdit, which opens the payment dialog. The payment
 * and expense dialogs check their input on confirm, set their saving flag, then launch
 * updateRecordPayment or saveExpense in the caller's scope. Those calls also receive the saving
 * flag, the dialog's message and the screen's load state. While a saving flag is true, that
 * dialog's buttons are disabled and outside taps do not close it.
 */
package br.com.pelbevel.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** A payment status to choose, and the amount received when it is partial. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FinanceStatusPicker(status: MutableState<FinancePaymentStatus>, partialAmount: MutableState<String>) {
    // One chip per status, in the enum's declared order; a tap replaces the status, so exactly one
    // chip is selected.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        FinancePaymentStatus.entries.forEach { option ->
            FilterChip(selected = status.value == option, onClick = { status.value = option }, label = { Text(option.label) })
        }
    }
    // The amount field is composed only for PARTIAL. Its text stays in partialAmount when another
    // status is picked, so switching back shows it again.
    if (status.value == FinancePaymentStatus.PARTIAL) {
        OutlinedTextField(partialAmount.value, { partialAmount.value = it }, Modifier.fillMaxWidth(), label = { Text("Valor recebido (R$)") }, singleLine = true)
    }
}

/** The receipt list, a record's payment and a new expense, each open while its state says so. */
@Composable
internal fun FinanceDialogs(vm: ConsistenciaViewModel, user: LocalUser, state: FinancePanoramaState, context: Context, scope: CoroutineScope) {
    // Read once into a local so the null check also covers the uses below, which a MutableState's
    // value would not allow.
    val snapshot = state.snapshot.value
    // The list opens only while a snapshot is loaded; with none, the flag may be true but nothing
    // is shown.
    if (state.receiptPickerOpen.value && snapshot != null) {
        val records = FinancePanoramaData.receivableRecords(snapshot)
        // Keyed on records, so the same item content is reused across recompositions while the
        // receivable list stays equal.
        val itemContent = remember(records) {
            FinanceRecordItemContent(records, state.receiptPickerOpen, state.recordToEdit, state.recordStatus, state.partialAmount, state.recordMessage)
        }
        AlertDialog(
            onDismissRequest = { state.receiptPickerOpen.value = false },
            title = { Text("Registrar recebimento") },
            text = {
                if (records.isEmpty()) Text("Nenhuma sessão a receber neste período.")
                LazyColumn(Modifier.heightIn(max = 320.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // With no records this adds no rows, and only the empty-list text above is
                    // shown.
                    items(records.size, contentType = ItemContentTypeLookup(NoItemContentType, records)) { index -> itemContent(this, index) }
                }
            },
            confirmButton = { TextButton(onClick = { state.receiptPickerOpen.value = false }) { Text("Fechar") } },
        )
    }
    // The payment dialog is open exactly while a record is set; clearing recordToEdit closes it.
    state.recordToEdit.value?.let { record ->
        AlertDialog(
            onDismissRequest = { if (!state.recordSaving.value) state.recordToEdit.value = null },
            title = { Text("Pagamento da sessão") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // financeDate shows the session's date and time in the agenda's zone.
                    Text("${record.patientName} • ${financeDate(record.sessionDate)}")
                    Text("Valor da sessão: ${financeMoney(record.amountCents)}")
                    // The picker edits recordStatus and partialAmount directly, so its choices are
                    // what the confirm button reads.
                    FinanceStatusPicker(state.recordStatus, state.partialAmount)
                    // Holds the validation message set below, or any message set by
                    // updateRecordPayment through the state passed to it.
                    state.recordMessage.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !state.recordSaving.value,
                    onClick = {
                        val status = state.recordStatus.value
                        val received = FinancePanoramaData.expenseAmount(state.partialAmount.value)
                        if (status == FinancePaymentStatus.PARTIAL && received == null) {
                            // Only PARTIAL needs a parsed amount. For PAID, an empty or unreadable
                            // field is fine, because received is dropped by takeIf below.
                            state.recordMessage.value = "Informe o valor recebido, como 80,00."
                        } else {
                            state.recordMessage.value = null
                            // Set before the launch so the button is disabled at once, and a
                            // second tap cannot start a second save.
                            state.recordSaving.value = true
                            scope.launch {
                                // received is passed only for PARTIAL and is null for every other
                                // status. The save also gets the screen's load state and the
                                // message and saving states it may change.
                                updateRecordPayment(
                                    context, record, status, received.takeIf { status == FinancePaymentStatus.PARTIAL }, state.recordToEdit,
                                    vm, user.id, state.loading, state.period, state.reloadGeneration, state.snapshot, state.periodTime,
                                    state.selectedMethods, state.pixKey, state.transferBank, state.transferAgency, state.transferAccount,
                                    state.message, state.messageIsError, state.recordMessage, state.recordSaving,
                                )
                            }
                        }
                    },
                ) { Text(if (state.recordSaving.value) "Salvando…" else "Salvar pagamento") }
            },
            dismissButton = { TextButton(onClick = { state.recordToEdit.value = null }, enabled = !state.recordSaving.value) { Text("Cancelar") } },
        )
    }
    // Unlike the payment dialog, this one does not depend on a loaded snapshot.
    if (state.expenseDialogOpen.value) {
        AlertDialog(
            onDismissRequest = { if (!state.expenseSaving.value) state.expenseDialogOpen.value = false },
            title = { Text("Registrar despesa") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(state.expenseDescription.value, { state.expenseDescription.value = it }, Modifier.fillMaxWidth(), label = { Text("Descrição") }, singleLine = true)
                    OutlinedTextField(state.expenseCategory.value, { state.expenseCategory.value = it }, Modifier.fillMaxWidth(), label = { Text("Categoria") }, singleLine = true)
                    OutlinedTextField(state.expenseValue.value, { state.expenseValue.value = it }, Modifier.fillMaxWidth(), label = { Text("Valor (R$)") }, singleLine = true)
                    // The date is typed as text and read by FinancePanoramaData.expenseDate on
                    // confirm.
                    OutlinedTextField(state.expenseDate.value, { state.expenseDate.value = it }, Modifier.fillMaxWidth(), label = { Text("Data (dd/mm/aaaa)") }, singleLine = true)
                    // Shows the first failing check from the confirm button, or a message set by
                    // saveExpense.
                    state.expenseMessage.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !state.expenseSaving.value,
                    onClick = {
                        val amount = FinancePanoramaData.expenseAmount(state.expenseValue.value)
                        val date = FinancePanoramaData.expenseDate(state.expenseDate.value)
                        state.expenseMessage.value = when {
                            // Checks run in this order and only the first failure is shown. A
                            // blank description with an amount of "abc" reports only the
                            // description.
                            state.expenseDescription.value.isBlank() -> "Informe a descrição da despesa."
                            amount == null -> "Informe um valor válido, como 120,00."
                            date == null -> "Informe a data no formato dd/mm/aaaa."
                            else -> null
                        }
                        if (amount != null && date != null && state.expenseMessage.value == null) {
                            // Set before launching, as in the payment dialog, to block a second
                            // save and an outside dismiss.
                            state.expenseSaving.value = true
                            scope.launch {
                                // Takes the parsed amount and date together with the raw
                                // description and category text. It also gets the field, dialog,
                                // message and saving states it may reset or close.
                                saveExpense(
                                    context, state.expenseDescription.value, state.expenseCategory.value, amount, date,
                                    state.expenseDescription, state.expenseCategory, state.expenseValue, state.expenseDialogOpen,
                                    vm, user.id, state.loading, state.period, state.reloadGeneration, state.snapshot, state.periodTime,
                                    state.selectedMethods, state.pixKey, state.transferBank, state.transferAgency, state.transferAccount,
                                    state.message, state.messageIsError, state.expenseMessage, state.expenseSaving,
                                )
                            }
                        }
                    },
                ) { Text(if (state.expenseSaving.value) "Salvando…" else "Salvar despesa") }
            },
            dismissButton = { TextButton(onClick = { state.expenseDialogOpen.value = false }, enabled = !state.expenseSaving.value) { Text("Cancelar") } },
        )
    }
}
