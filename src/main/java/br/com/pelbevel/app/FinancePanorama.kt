/*
 * Builds the psychologist's finance screen and the state and formatting it runs on.
 * FinancePanorama keeps one FinancePanoramaState per account, loads the dashboard on entry and on
 * each period change, and composes metrics, actions, filters, the movement list, settings,
 * patients and the dialogs from that state. reloadFinance shows how a load is made safe against
 * overlap: each call takes a new generation number and drops its result if a later call or another
 * signed-in account has come since. The money and date helpers format values in Brazilian
 * Portuguese and the agenda's zone, and RecordActionClick and recordActionContent make up a
 * receipt list row.
 */
package br.com.pelbevel.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch

/** The state the finance helpers take, held for one screen of one account. */
internal class FinancePanoramaState {
    /**
     * True from the start of a load until the latest load returns.
     */
    val loading = mutableStateOf(false)
    /**
     * The period the next load fetches; changed by the period chips.
     */
    val period = mutableStateOf(FinancePeriod.CURRENT_MONTH)
    /**
     * Counts load starts; a load whose number no longer matches this has been overtaken.
     */
    val reloadGeneration = mutableStateOf(0)
    val snapshot = mutableStateOf<ProfessionalFinanceSnapshot?>(null)
    /**
     * When the last load finished; the period label is computed from it.
     */
    val periodTime = mutableStateOf(System.currentTimeMillis())
    /**
     * The payment settings form fields below, overwritten with the server's settings after each
     * successful load.
     */
    val selectedMethods = mutableStateOf<Set<String>>(emptySet())
    val pixKey = mutableStateOf("")
    val transferBank = mutableStateOf("")
    val transferAgency = mutableStateOf("")
    val transferAccount = mutableStateOf("")
    /**
     * Screen-level notice; blank hides it, and messageIsError picks error or teal colour.
     */
    val message = mutableStateOf("")
    val messageIsError = mutableStateOf(false)
    val filter = mutableStateOf(FinanceMovementFilter.ALL)
    val statusFilter = mutableStateOf<FinancePaymentStatus?>(null)
    /**
     * The receipt list, payment dialog and expense dialog states read by FinanceDialogs start
     * here.
     */
    val receiptPickerOpen = mutableStateOf(false)
    val recordToEdit = mutableStateOf<FinanceRecord?>(null)
    val recordStatus = mutableStateOf(FinancePaymentStatus.PAID)
    val partialAmount = mutableStateOf("")
    val recordMessage = mutableStateOf<String?>(null)
    /**
     * Disables the payment dialog's buttons and outside dismissal while true.
     */
    val recordSaving = mutableStateOf(false)
    val expenseDialogOpen = mutableStateOf(false)
    val expenseDescription = mutableStateOf("")
    val expenseCategory = mutableStateOf("")
    val expenseValue = mutableStateOf("")
    val expenseDate = mutableStateOf("")
    val expenseMessage = mutableStateOf<String?>(null)
    /**
     * Same role as recordSaving, for the expense dialog.
     */
    val expenseSaving = mutableStateOf(false)
    val settingsSaving = mutableStateOf(false)
    /**
     * The one patient expanded in the patients card, or null for none.
     */
    val expandedPatientId = mutableStateOf<String?>(null)

    /**
     * Passes this state's own fields to refreshFinance, so callers need only the view model,
     * context and account.
     */
    suspend fun reload(vm: ConsistenciaViewModel, context: Context, accountId: String) = refreshFinance(
        vm, context, accountId, loading, period, reloadGeneration, snapshot, periodTime, selectedMethods,
        pixKey, transferBank, transferAgency, transferAccount, message, messageIsError,
    )
}

/**
 * Loads the dashboard of the selected period into the screen's state. A reload started later, or
 * another account signed in meanwhile, makes this one's result stale: it is dropped.
 */
internal suspend fun reloadFinance(
    vm: ConsistenciaViewModel,
    context: Context,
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
    messageIsError: MutableState<Boolean>
) {
    // Taken before the suspending load, so a call started later gets a higher number. Example:
    // load A gets 1, load B gets 2. When A returns, the value is already 2 and A changes nothing.
    val generation = reloadGeneration.value + 1
    reloadGeneration.value = generation
    loading.value = true
    val loaded = FinanceGateway.loadProfessionalDashboard(context, period.value)
    // A signed-out user, with a null id, also fails the check. A dropped result leaves loading
    // true until the newer load returns.
    if (generation != reloadGeneration.value || vm.currentUser?.id != accountId) return
    loading.value = false
    // A failed load stores null here, so the screen drops the old snapshot and shows the retry
    // button.
    snapshot.value = loaded
    periodTime.value = System.currentTimeMillis()
    if (loaded == null) {
        message.value = "Não foi possível carregar o Financeiro."
        messageIsError.value = true
        return
    }
    // Clears any earlier error once a load succeeds.
    message.value = ""
    messageIsError.value = false
    // Replaces whatever is typed in the settings fields with the loaded values, so unsaved edits
    // are lost on each reload.
    selectedMethods.value = loaded.settings.methods.toSet()
    pixKey.value = loaded.settings.pixKey
    transferBank.value = loaded.settings.transferBank
    transferAgency.value = loaded.settings.transferAgency
    transferAccount.value = loaded.settings.transferAccount
}

/**
 * pt-BR formatting uses "." to group thousands and "," before decimals, which financeMoney and
 * financeAmountText depend on.
 */
private val financeLocale = Locale.forLanguageTag("pt-BR")

/** 123456 cents as "R$ 1.234,56". */
internal fun financeMoney(cents: Long): String = "R$ " + String.format(financeLocale, "%,.2f", BigDecimal.valueOf(cents, 2))

/** Cents as a form field holds them, "1234,56", which FinancePanoramaData.expenseAmount reads back. */
internal fun financeAmountText(cents: Long): String = String.format(financeLocale, "%.2f", BigDecimal.valueOf(cents, 2))

/**
 * 0 millis is midnight UTC on 1 January 1970, shown in AgendaCalendar.zone as "dd/MM/yyyy HH:mm";
 * financeDay keeps the part before the space.
 */
internal fun financeDate(millis: Long): String =
    Instant.ofEpochMilli(millis).atZone(AgendaCalendar.zone).format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"))

/** The day alone, dd/MM/yyyy, as the expense form takes it. */
internal fun financeDay(millis: Long): String = financeDate(millis).substringBefore(' ')

/**
 * Fixed colours for the finance cards, paired with FinanceMetricTone in the metrics list.
 */
internal val FinancePalette = FinancePanoramaColors(
    teal = Color(0xFF347E76),
    blue = Color(0xFF3D6E9E),
    mint = Color(0xFFE3F2EE),
    sky = Color(0xFFE4EEF7),
    sand = Color(0xFFF6EBD9),
    onSand = Color(0xFF6B4A1B),
)

/** The period's metrics, each with the tone of its card; attention marks what is owed or lost. */
internal fun financeMetrics(summary: FinanceSummary): List<Pair<FinancePanoramaMetric, FinanceMetricTone>> = listOf(
    FinancePanoramaMetric("Recebido", financeMoney(summary.receivedRevenueCents), R.drawable.finance_received) to FinanceMetricTone.POSITIVE,
    FinancePanoramaMetric("A receber", financeMoney(summary.receivableCents), android.R.drawable.ic_menu_recent_history) to FinanceMetricTone.PRIMARY,
    FinancePanoramaMetric("Em atraso", financeMoney(summary.overdueCents), android.R.drawable.ic_dialog_alert, summary.overdueCents > 0) to FinanceMetricTone.ATTENTION,
    FinancePanoramaMetric("Despesas", financeMoney(summary.expensesCents), android.R.drawable.ic_menu_edit) to FinanceMetricTone.EXPENSE,
    FinancePanoramaMetric("Resultado", financeMoney(summary.resultCents), R.drawable.finance_received, summary.resultCents < 0) to FinanceMetricTone.NEUTRAL,
    FinancePanoramaMetric("Recebido do previsto", "${summary.receivedPercent}% de ${financeMoney(summary.expectedRevenueCents)}", R.drawable.finance_received) to FinanceMetricTone.NEUTRAL,
    FinancePanoramaMetric("Pagamentos pendentes", summary.pendingPayments.toString(), android.R.drawable.ic_menu_recent_history, summary.pendingPayments > 0) to FinanceMetricTone.NEUTRAL,
    FinancePanoramaMetric("Sessões realizadas", summary.completedSessions.toString(), android.R.drawable.ic_menu_agenda) to FinanceMetricTone.NEUTRAL,
    FinancePanoramaMetric("Pacientes ativos", "${summary.activePatients} (${summary.inactivePatients} inativos)", android.R.drawable.ic_menu_myplaces) to FinanceMetricTone.NEUTRAL,
    FinancePanoramaMetric("Ocupação da agenda", summary.occupancyPercent?.let { "$it%" } ?: "—", android.R.drawable.ic_menu_today) to FinanceMetricTone.NEUTRAL,
)

/** A small drawable tinted with [tint]; decorative, its text says the same. */
@Composable
internal fun FinancePanoramaIcon(icon: Int, tint: Color) {
    // Fixed at 18dp so every metric and row icon has the same size, whatever the drawable's own
    // size.
    Icon(painterResource(icon), contentDescription = null, modifier = Modifier.size(18.dp), tint = tint)
}

/** Picking a record in the receipt list closes the list and opens its payment, as paid in full. */
internal class RecordActionClick(
    private val record: FinanceRecord,
    private val receiptPickerOpen: MutableState<Boolean>,
    private val recordToEdit: MutableState<FinanceRecord?>,
    private val recordStatus: MutableState<FinancePaymentStatus>,
    private val partialAmount: MutableState<String>,
    private val recordMessage: MutableState<String?>,
) : () -> Unit {
    /**
     * Closes the list before opening the payment dialog, so the two are never shown together.
     */
    override fun invoke() {
        receiptPickerOpen.value = false
        recordToEdit.value = record
        // Resets the status, amount and message, so input left from an earlier record does not
        // carry over.
        recordStatus.value = FinancePaymentStatus.PAID
        partialAmount.value = ""
        recordMessage.value = null
    }
}

/** A receipt list row: patient, session and status, and what is still owed. */
internal fun recordActionContent(record: FinanceRecord): @Composable RowScope.() -> Unit = {
    Column(Modifier.weight(1f)) {
        // A blank patient name falls back to the patient id, so the row is never unlabelled.
        Text(record.patientName.ifBlank { record.patientId }, fontWeight = FontWeight.SemiBold)
        // Shows the session's date and time with its current payment status. The amount shown
        // after it is the total less what was already received.
        Text("${financeDate(record.sessionDate)} • ${record.status.label}", style = MaterialTheme.typography.bodySmall)
    }
    Text(financeMoney(record.amountCents - record.amountReceivedCents))
}

/**
 * The psychologist's finance: the period's metrics and movements, payments and expenses, the
 * payment settings and each patient's finance. Every composable lambda here captures the screen's
 * state; the fixed contents are the shared ones of FinancePanoramaContent.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FinancePanorama(vm: ConsistenciaViewModel, user: LocalUser) {
    // Context and scope are passed on to the loads and saves the dialogs and buttons start.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on the account, so signing in as someone else starts from a fresh state with no data
    // from the previous account.
    val state = remember(user.id) { FinancePanoramaState() }
    // Loads run in the composition's scope and are cancelled when the screen leaves composition.
    val reload: () -> Unit = { scope.launch { state.reload(vm, context, user.id) } }
    // Runs on entry and again on each account change. The panel refresh finishes before the
    // finance load starts.
    LaunchedEffect(user.id) {
        vm.refreshProfessionalPanel()
        state.reload(vm, context, user.id)
    }
    val snapshot = state.snapshot.value
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FinancePeriod.entries.forEach { period ->
            FilterChip(
                selected = state.period.value == period,
                onClick = { state.period.value = period; reload() },
                label = { Text(period.label) },
            )
        }
    }
    // Built from the time of the last load, so the label stays fixed between loads.
    Text(FinancePanoramaData.periodLabel(state.period.value, state.periodTime.value), style = MaterialTheme.typography.titleMedium)
    // Shown on top of the old content, which stays visible while a reload runs.
    if (state.loading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
    if (state.message.value.isNotBlank()) {
        Text(state.message.value, color = if (state.messageIsError.value) MaterialTheme.colorScheme.error else FinancePalette.teal)
    }
    // Without a snapshot only the retry button is offered, and only when no load is running.
    if (snapshot == null) {
        if (!state.loading.value) Button(onClick = reload, content = FinancePanoramaContent.retryButtonContent)
    } else {
        FinanceMetricsGrid(snapshot.summary)
        FinanceActions(state, reload)
        FinanceMovementFilters(state)
        // Recomputed each recomposition from the snapshot and both filters, so a filter change
        // updates the list with no reload.
        val movements = FinancePanoramaData.movements(snapshot, state.filter.value, state.statusFilter.value)
        // A movement's key is never null, which the lazy list's key type asks for.
        @Suppress("UNCHECKED_CAST")
        val key = ItemKeyLookup({ (it as FinanceMovement).key }, movements) as (Int) -> Any
        // Capped at 420dp so the list scrolls inside its own box instead of growing with the
        // number of movements.
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(
                movements.size,
                key = key,
                contentType = ItemContentTypeLookup(NoItemContentType, movements),
            ) { index -> FinanceMovementRow(movements[index]) }
            // An empty result shows one placeholder row in the list's place.
            if (movements.isEmpty()) item(content = FinancePanoramaContent.emptyMovementsItem)
        }
        FinanceSettingsCard(state, context)
        // The patients card gets the expanded-id state so it can expand and collapse a patient
        // itself.
        FinancePatientsCard(vm, snapshot, state.expandedPatientId)
    }
    // Composed in every state, even before any load; each dialog inside shows only while its own
    // state opens it.
    FinanceDialogs(vm, user, state, context, scope)
}
