/*
 * Shows the signed-in patient's finance and lets them choose payment methods.
 * PatientFinanceSection loads a PatientFinanceSelfView from FinanceGateway and keeps it in
 * remembered state. It saves the preferred method through patientFinanceSectionSavePreferred,
 * which reloads the same state holders after a successful save. When the view names a next-session
 * appointment, PatientNextSessionFinanceBlock keeps its own copy of the view and gives its own
 * busy flags, message and selection to its save and payment-report helpers. Both parts use
 * PaymentMethodChips for single-choice selection and FinanceMessage for the result line.
 */
package br.com.pelbevel.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * The patient's own finance: the session value, the accepted payment methods with the
 * preferred one, and the next session's payment.
 */
@Composable
internal fun PatientFinanceSection(vm: ConsistenciaViewModel, user: LocalUser) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(false) }
    // Starts from the empty view until the first load replaces it. Its blank next-session id keeps
    // the next-session block hidden before data arrives.
    val view = remember { mutableStateOf(EMPTY_PATIENT_FINANCE) }
    val selectedMethod = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    val messageIsError = remember { mutableStateOf(false) }
    // Runs on first composition and again whenever the user id changes, cancelling a load still
    // running for the previous user.
    LaunchedEffect(user.id) { patientFinanceSectionReload(context, loading, view, selectedMethod) }
    val data = view.value
    Text("Financeiro", style = MaterialTheme.typography.titleMedium)
    if (loading.value) Text("Carregando...")
    // For example, 15000 cents shows as 150 reais in Brazilian currency format.
    Text("Valor da sessão: ${formatCents(data.sessionValueCents)}")
    // With no accepted methods there is nothing to choose, so the chips and the save button are
    // hidden.
    if (data.acceptedPaymentMethods.isEmpty()) {
        Text("O psicólogo ainda não informou as formas de pagamento.")
    } else {
        Text("Forma de pagamento preferencial")
        PaymentMethodChips(data.acceptedPaymentMethods, selectedMethod)
        // The save runs in this composable's scope, so leaving the screen cancels it. The button
        // stays enabled while the save runs.
        Button(onClick = {
            scope.launch { patientFinanceSectionSavePreferred(context, selectedMethod, message, messageIsError, loading, view) }
        }) { Text("Salvar forma preferencial") }
    }
    FinanceMessage(message.value, messageIsError.value)
    // A blank id, as in the empty view, means no next session, so the block is left out.
    if (data.nextSessionAppointmentId.isNotBlank()) PatientNextSessionFinanceBlock(data)
}

/** The next session's value, status and method, with the Pix and transfer payment reports. */
@Composable
private fun PatientNextSessionFinanceBlock(initial: PatientFinanceSelfView) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val appointmentId = initial.nextSessionAppointmentId
    // Keyed on the appointment id, so a new next session replaces this copy. A refreshed parent
    // view for the same appointment does not replace it, so the block keeps its own data until its
    // helpers change it.
    val data = remember(appointmentId) { mutableStateOf(initial) }
    // Starts from the method stored for this session, not from the preferred method above.
    val selectedMethod = remember(appointmentId) { mutableStateOf(initial.nextSessionPaymentMethod) }
    val savingMethod = remember { mutableStateOf(false) }
    val reportingPayment = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val messageIsError = remember { mutableStateOf(false) }
    val next = data.value
    // Any of the three flags disables all three buttons, so a save and a payment report cannot be
    // started together from this card.
    val busy = savingMethod.value || reportingPayment.value || loading.value
    OutlinedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Próxima sessão: ${sessionDateTimeText(next.nextSessionAt)}", style = MaterialTheme.typography.titleSmall)
            Text("Valor: ${formatCents(next.nextSessionValueCents)} • ${next.nextSessionPaymentStatus.label}")
            PaymentMethodChips(next.acceptedPaymentMethods, selectedMethod)
            Button(enabled = !busy, onClick = {
                scope.launch {
                    // Passes the block's own state holders, so the outcome goes into this card's
                    // message, data and selection rather than the section's.
                    patientNextSessionSaveMethod(context, appointmentId, savingMethod, selectedMethod, message, messageIsError, loading, data)
                }
            }) { Text("Salvar forma desta sessão") }
            // Only these three statuses count as still owed. For any other status the payment
            // details and report buttons are hidden.
            val outstanding = next.nextSessionPaymentStatus in setOf(
                FinancePaymentStatus.RECEIVABLE, FinancePaymentStatus.PARTIAL, FinancePaymentStatus.OVERDUE,
            )
            // Pix details show only while the session is owed and PIX is an accepted method. The
            // transfer part below checks the same rule separately, so both can appear.
            if (outstanding && "PIX" in next.acceptedPaymentMethods) {
                Text("Chave Pix: ${next.pixKey}")
                OutlinedButton(enabled = !busy, onClick = {
                    scope.launch {
                        patientNextSessionReportPixPayment(context, appointmentId, reportingPayment, message, messageIsError, loading, data, selectedMethod)
                    }
                }) { Text("Informar pagamento via Pix") }
            }
            if (outstanding && "TRANSFER" in next.acceptedPaymentMethods) {
                Text("Banco ${next.transferBank} • Agência ${next.transferAgency} • Conta ${next.transferAccount}")
                OutlinedButton(enabled = !busy, onClick = {
                    scope.launch {
                        patientNextSessionReportTransferPayment(context, appointmentId, reportingPayment, message, messageIsError, loading, data, selectedMethod)
                    }
                }) { Text("Informar transferência") }
            }
            FinanceMessage(message.value, messageIsError.value)
        }
    }
}

/**
 * One chip per method in a wrapping row. A tap sets the shared selection, so at most one chip
 * looks selected, and a selection not in the list leaves every chip unselected.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun PaymentMethodChips(methods: List<String>, selected: MutableState<String>) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        methods.forEach { method ->
            FilterChip(
                selected = selected.value == method,
                onClick = { selected.value = method },
                label = { Text(paymentMethodLabel(method)) },
            )
        }
    }
}

@Composable
private fun FinanceMessage(message: String, isError: Boolean) {
    // A blank message renders nothing, which is how the initial empty state hides the line.
    if (message.isNotBlank()) {
        Text(message, color = if (isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary)
    }
}

/** Loads the patient's finance view; the selection follows the stored preferred method. */
internal suspend fun patientFinanceSectionReload(
    context: Context,
    loading: MutableState<Boolean>,
    view: MutableState<PatientFinanceSelfView>,
    selectedMethod: MutableState<String>,
) {
    // The flag is cleared after the call in both cases. A null result leaves the view and the
    // selection as they were.
    loading.value = true
    FinanceGateway.loadPatientSelf(context)?.let { loaded ->
        view.value = loaded
        selectedMethod.value = loaded.preferredPaymentMethod
    }
    loading.value = false
}

/** Reloads the view for the block of [appointmentId]; the selection follows that session's stored method. */
internal suspend fun patientNextSessionFinanceBlockReload(
    context: Context,
    loading: MutableState<Boolean>,
    data: MutableState<PatientFinanceSelfView>,
    appointmentId: String,
    selectedMethod: MutableState<String>,
) {
    loading.value = true
    FinanceGateway.loadPatientSelf(context)?.let { loaded ->
        data.value = loaded
        // The selection changes only when the records hold one for this appointment; otherwise the
        // previous choice stays.
        loaded.records.firstOrNull { it.appointmentId == appointmentId }?.let { selectedMethod.value = it.paymentMethod }
    }
    loading.value = false
}

private val EMPTY_PATIENT_FINANCE = PatientFinanceSelfView(
    0L, "", emptyList(), "", 0L, 0L, FinancePaymentStatus.RECEIVABLE, "", "", "", "", "", emptyList(),
)

/**
 * Maps the two known codes to display labels; any other code is shown as it is.
 */
private fun paymentMethodLabel(method: String): String = when (method) {
    "PIX" -> "Pix"
    "TRANSFER" -> "Transferência"
    else -> method
}

/**
 * Converts cents to reais as a double and formats them in the Brazilian locale. For example, 12345
 * becomes 123.45, shown with the real symbol and a comma as the decimal separator.
 */
private fun formatCents(cents: Long): String =
    NumberFormat.getCurrencyInstance(Locale.forLanguageTag("pt-BR")).format(cents / 100.0)
