/*
 * Builds the admin area and the profile's help-and-feedback card with Jetpack Compose.
 * ConsistenciaAdminShell checks for the ADMIN role and keeps the tab, snapshot, status and day
 * range in remembered state cells. It passes those cells to ConsistenciaAdminShellContent, which
 * draws the selected tab from the loaded AdminPlatformSnapshot. Data comes in through
 * AdminPlatformGateway.load inside reload. That runs when the day range changes, when the reload
 * button is pressed, and after a feedback status update succeeds. User and application actions go
 * through ConsistenciaViewModel calls, while PlatformProfileActions sends feedback through
 * sendPlatformFeedback.
 */
package br.com.pelbevel.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Entry composable for the admin area. The early return comes before any remember call, so the
 * state cells exist only once the user passes the ADMIN check. Each cell is passed down as a
 * MutableState, so child code can write it and this shell recomposes. The first composition loads
 * a 30-day snapshot and refreshes the admin applications once.
 */
@Composable
fun ConsistenciaAdminShell(
    vm: ConsistenciaViewModel,
    user: LocalUser,
) {
    // Users without the ADMIN role are sent back out of the admin area.
    if (!hasPermission(user, UserRole.ADMIN)) {
        // Keyed on Unit, so leaveAdminArea runs once when this branch enters composition, not on
        // every recomposition.
        LaunchedEffect(Unit) { vm.leaveAdminArea() }
        Surface(
            modifier = Modifier.fillMaxSize(),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                AdminPanel(title = "Acesso restrito") {
                    Text("Esta área exige função ADMIN.")
                }
            }
        }
        // Returning here skips every remember and effect below, so no snapshot is loaded for a
        // user without the role.
        return
    }

    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts on OVERVIEW; the navigation bar and selectTab both write this cell.
    val tabState = remember { mutableStateOf(AdminTab.OVERVIEW) }
    var tab by tabState
    // Null until the first load finishes and again after a failed load; the tab content is hidden
    // while it is null.
    val snapshotState = remember { mutableStateOf<AdminPlatformSnapshot?>(null) }
    // Holds the progress or error text shown above the tab content; null hides that line.
    val statusState = remember { mutableStateOf<String?>(null) }
    // Day range of the snapshot. AdminActivity offers 1, 7 and 30, and writing a new value
    // restarts the effect below.
    val daysState = remember { mutableStateOf(30) }
    val days by daysState

    // Keyed on days. For example, tapping "7 dias" sets daysState to 7, this effect restarts and
    // reload fetches a 7-day snapshot. The fetch itself runs in scope, launched by reload.
    LaunchedEffect(days) {
        reload(scope, context, statusState, daysState, snapshotState)
    }

    LaunchedEffect(Unit) {
        vm.refreshAdminApplications()
    }

    Scaffold(
        bottomBar = {
            NavigationBar(containerColor = AdminContainer) {
                // One item per AdminTab entry, in declaration order; the icon is only the first
                // character of the label.
                AdminTab.entries.forEach { destination ->
                    NavigationBarItem(
                        selected = tab == destination,
                        onClick = { tab = destination },
                        icon = { Text(destination.label.take(1), fontWeight = FontWeight.Bold) },
                        label = { Text(destination.label) },
                    )
                }
            }
        },
    ) { paddingValues ->
        ConsistenciaAdminShellContent(user, vm, scope, context, tabState, statusState, snapshotState, daysState, paddingValues)
    }
}

/**
 * Dark accent used by the header surface, filled buttons and highlighted values.
 */
private val AdminInk = Color(0xFF263B46)
/**
 * Light fill shared by the navigation bar, notes, metric cards and chips.
 */
private val AdminContainer = Color(0xFFE8EEF1)

private data class AdminQueueHealth(
    val label: String,
    val summary: String,
    val containerColor: Color,
    val contentColor: Color,
    val needsReview: Boolean,
)

// Fetches a fresh platform snapshot for the selected number of days and reports the outcome in the status cell.
internal fun reload(scope: CoroutineScope, context: Context, status: MutableState<String?>, days: MutableState<Int>, snapshot: MutableState<AdminPlatformSnapshot?>) {
    // The status is set before the suspend call, so the message shows during the fetch. A null
    // result from load counts as failure, which also replaces the previous snapshot with null and
    // hides the tab content. On success the status is cleared to null.
    scope.launch {
        status.value = "Atualizando dados reais da plataforma..."
        snapshot.value = AdminPlatformGateway.load(context, days.value)
        status.value = if (snapshot.value == null) "Não foi possível atualizar o painel." else null
    }
}

/**
 * Writes the tab cell, with the same effect as tapping a navigation item.
 */
internal fun selectTab(tab: MutableState<AdminTab>, destination: AdminTab) {
    tab.value = destination
}

// Admin shell body: a scrollable column with a header surface, the status line,
// the current tab's content and the reload button.
@Composable
private fun ConsistenciaAdminShellContent(
    user: LocalUser,
    vm: ConsistenciaViewModel,
    scope: CoroutineScope,
    context: Context,
    tabState: MutableState<AdminTab>,
    statusState: MutableState<String?>,
    snapshotState: MutableState<AdminPlatformSnapshot?>,
    daysState: MutableState<Int>,
    padding: PaddingValues,
) {
    // The Scaffold insets are applied first so the column clears the navigation bar, then 18.dp of
    // inner spacing; the whole body scrolls as one column.
    Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(22.dp), color = AdminInk) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("CONSISTÊNCIA ADMIN", color = Color.White, fontWeight = FontWeight.Bold)
                // The subtitle follows the selected tab, so it changes as soon as tabState is
                // written.
                Text(tabState.value.label, color = Color.White, style = MaterialTheme.typography.headlineSmall)
                Text("Gestão da plataforma sem acesso a conteúdo clínico.", color = Color.White.copy(alpha = .82f))
            }
        }
        // Shown only to users who also hold the PSYCHOLOGIST permission. remember(vm) keeps one
        // lambda per view model instance, so onClick is the same object across recompositions.
        if (user.hasPermission(UserRole.PSYCHOLOGIST)) {
            val adminAction = remember(vm) { adminButtonAction(vm) }
            Button(onClick = adminAction, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = AdminInk)) { adminActionLabel() }
        }
        statusState.value?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        // No tab body is drawn until a snapshot exists. The status line and reload button below
        // still show, so a failed load can be retried.
        snapshotState.value?.let { data ->
            when (tabState.value) {
                AdminTab.OVERVIEW -> AdminOverview(data)
                // The user list comes from the snapshot. Applications, status, audit and AI usage
                // are read from ConsistenciaViewModel, so they change independently of reload.
                AdminTab.USERS -> {
                    val users = data.users
                    val adminApplications = vm.adminApplications
                    val adminStatus = vm.adminStatus
                    val onRefresh = remember(vm) { adminUsersRefresh(vm) }
                    val onApprove = remember(vm) { adminUsersApprove(vm) }
                    val onReject = remember(vm) { adminUsersReject(vm) }
                    AdminUsers(users, adminApplications, adminStatus, onRefresh, onApprove, onReject)
                    AdminAuditAndAiUsage(vm.adminAudit, vm.adminAiUsage)
                }
                // onDays writes daysState, which the shell's LaunchedEffect(days) watches, so
                // picking a period here starts a new load with no extra call.
                AdminTab.ACTIVITY -> { val activity = data.activity; val days = daysState.value; val onDays = remember { { typed: Int -> daysState.value = typed } }; AdminActivity(activity, days, onDays) }
                // The status callback is remembered per scope and context and captures the same
                // state cells, so a successful update reloads into them.
                AdminTab.FEEDBACK -> { val feedback = data.feedback; val onStatus = remember(scope, context) { { feedbackId: String, status: String -> onFeedbackStatus(scope, context, statusState, daysState, snapshotState, feedbackId, status) } }; AdminFeedback(feedback, onStatus) }
                AdminTab.SYSTEM -> AdminSystem(data.system)
            }
        }
        // Reloads with the current day range without changing it.
        val onReload = remember(scope, context) { { reloadShell(scope, context, statusState, daysState, snapshotState) } }
        OutlinedButton(onClick = onReload, modifier = Modifier.fillMaxWidth()) { adminReloadLabel() }
    }
}

@Composable
private fun AdminOverview(data: AdminPlatformSnapshot) {
    Text("Visão geral", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
    // Pairs metrics per row; for example, five totals give rows of 2, 2 and 1.
    data.totals.chunked(2).forEach { row ->
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            row.forEach { metric -> AdminMetricCard(metric, Modifier.weight(1f)) }
            // Keeps a lone card in the last row at half width
            if (row.size == 1) Spacer(Modifier.weight(1f))
        }
    }

    Text("Atenção", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
    // Only metrics with a positive value are listed: values 0 and 3 produce one note, reading 3
    // followed by that metric's label. When all are zero or the list is empty, one reassurance
    // note shows instead.
    if (data.attention.none { metric -> metric.value > 0 }) {
        AdminNote("Nenhum item urgente neste momento.")
    } else {
        data.attention.filter { metric -> metric.value > 0 }.forEach { metric ->
            AdminNote("${metric.value} ${metric.label}")
        }
    }

    Text("Atividade recente", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
    // Four keys in fixed order. Any key past the first three maps to the usage label, and a key
    // missing from the map shows 0.
    listOf("newUsers", "appointmentRequested", "sessionCompleted", "productEvents").forEach { key ->
        val label = when (key) {
            "newUsers" -> "Novos cadastros"
            "appointmentRequested" -> "Agendamentos solicitados"
            "sessionCompleted" -> "Sessões concluídas"
            else -> "Eventos de utilização"
        }
        AdminKeyValue(label, (data.activity[key] ?: 0).toString())
    }
}

// State accessors and click handlers for the admin users screen. They read and write its
// state cells and handle the approve, reject and category filter actions.

private fun readCategory(categoryState: MutableState<String>): String = categoryState.value

private fun writeCategory(categoryState: MutableState<String>, value: String) {
    categoryState.value = value
}

private fun readSearchQuery(searchQueryState: MutableState<String>): String = searchQueryState.value

private fun writeSearchQuery(searchQueryState: MutableState<String>, value: String) {
    searchQueryState.value = value
}

private fun readExpandedUserId(expandedUserIdState: MutableState<String?>): String? = expandedUserIdState.value

private fun writeExpandedUserId(expandedUserIdState: MutableState<String?>, value: String?) {
    expandedUserIdState.value = value
}

private fun readVisibleCount(visibleCountState: MutableState<Int>): Int = visibleCountState.value

private fun writeVisibleCount(visibleCountState: MutableState<Int>, value: Int) {
    visibleCountState.value = value
}

private fun readReviewTarget(reviewTargetState: MutableState<ProfessionalApplication?>): ProfessionalApplication? =
    reviewTargetState.value

private fun writeReviewTarget(reviewTargetState: MutableState<ProfessionalApplication?>, value: ProfessionalApplication?) {
    reviewTargetState.value = value
}

private fun readReviewAction(reviewActionState: MutableState<String?>): String? = reviewActionState.value

private fun writeReviewAction(reviewActionState: MutableState<String?>, value: String?) {
    reviewActionState.value = value
}

private fun readReviewNote(reviewNoteState: MutableState<String>): String = reviewNoteState.value

private fun writeReviewNote(reviewNoteState: MutableState<String>, value: String) {
    reviewNoteState.value = value
}

// Opens the review dialog for an application with the approve action and an empty note.
private fun selectForApproval(
    item: ProfessionalApplication,
    reviewTargetState: MutableState<ProfessionalApplication?>,
    reviewActionState: MutableState<String?>,
    reviewNoteState: MutableState<String>
) {
    writeReviewTarget(reviewTargetState, item)
    writeReviewAction(reviewActionState, "APPROVE")
    writeReviewNote(reviewNoteState, "")
}

// Opens the review dialog for an application with the reject action and an empty note.
private fun selectForRejection(
    item: ProfessionalApplication,
    reviewTargetState: MutableState<ProfessionalApplication?>,
    reviewActionState: MutableState<String?>,
    reviewNoteState: MutableState<String>
) {
    writeReviewTarget(reviewTargetState, item)
    writeReviewAction(reviewActionState, "REJECT")
    writeReviewNote(reviewNoteState, "")
}

/**
 * Writes the chosen category into the same cell as selectCategoryOption.
 */
private fun selectCategory(value: String, categoryState: MutableState<String>) {
    writeCategory(categoryState, value)
}

private fun selectCategoryOption(value: String, categoryState: MutableState<String>) {
    writeCategory(categoryState, value)
}

// Card body for one user in the admin list; the details section is shown only while expanded.
@Composable
private fun ColumnScope.AdminUserCardContent(
    item: AdminUserSummary,
    expanded: Boolean,
    category: MutableState<String>,
    expandedUserId: MutableState<String?>
) {
    Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(3.dp), modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.weight(1f)) {
                // A blank name falls back to the generic label.
                Text(item.name.ifBlank { "Usuário" }, fontWeight = FontWeight.Bold)
                Text(if (item.active) "Conta ativa" else "Conta inativa", style = MaterialTheme.typography.bodySmall)
            }
            // Toggles through the shared expandedUserId cell: collapsing writes null, and
            // expanding writes this item's id, which replaces any other id held there.
            TextButton(onClick = {
                expandedUserId.value = if (expanded) null else item.id
            }) { Text(if (expanded) "Recolher" else "Ver detalhes") }
        }
        if (expanded) {
            HorizontalDivider(modifier = Modifier.padding(vertical = 5.dp))
            // The CRP line needs both the PSYCHOLOGIST category and a non-blank value. The
            // category comes from the list filter, not from the item.
            if (category.value == "PSYCHOLOGIST" && item.crp.isNotBlank()) Text("CRP ${item.crp}")
            // adminDate shows a placeholder for zero or negative timestamps.
            Text("Cadastro: ${adminDate(item.createdAt)}")
            // Under PSYCHOLOGIST the related count is shown. Otherwise the linked psychologist's
            // label shows, or a not-linked text when that label is blank.
            Text(if (category.value == "PSYCHOLOGIST") "Pacientes: ${item.relatedCount}" else "Psicólogo vinculado: ${item.relatedLabel.ifBlank { "Não vinculado" }}")
            Text("Sessões: ${item.sessionCount}")
            Text("Última atividade: ${adminDate(item.lastActivityAt)}", style = MaterialTheme.typography.bodySmall)
        }
    }
}

// Sends the approve or reject decision with the review note, then clears the pending review.
private fun submitReview(
    approving: Boolean,
    target: ProfessionalApplication,
    reviewNote: MutableState<String>,
    reviewTarget: MutableState<ProfessionalApplication?>,
    reviewAction: MutableState<String?>,
    onApprove: (String, String) -> Unit,
    onReject: (String, String) -> Unit
) {
    // uid and note are read before the cells are cleared, so the callback gets the values the
    // dialog held.
    val uid = target.uid
    val note = reviewNote.value
    if (approving) onApprove(uid, note) else onReject(uid, note)
    // Clearing target and action after the callback ends the pending review; the note stays until
    // the next select resets it.
    reviewTarget.value = null
    reviewAction.value = null
}

@Composable
private fun AdminActivity(activity: Map<String, Int>, days: Int, onDays: (Int) -> Unit) {
    // Three fixed periods: the one equal to days is drawn filled and the others outlined. A days
    // value other than 1, 7 or 30 leaves all three outlined.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        listOf(1 to "Hoje", 7 to "7 dias", 30 to "30 dias").forEach { (value, label) ->
            if (days == value) Button({ onDays(value) }, Modifier.weight(1f)) { Text(label) } else OutlinedButton({ onDays(value) }, Modifier.weight(1f)) { Text(label) }
        }
    }
    // Ten fixed keys rendered in this order; a key absent from the map shows "0".
    listOf(
        "activeUsers" to "Usuários ativos", "sessionCreated" to "Sessões criadas", "sessionCompleted" to "Sessões concluídas",
        "appointmentRequested" to "Agendamentos solicitados", "appointmentConfirmed" to "Agendamentos confirmados", "postSessionCompleted" to "Uso do pós-sessão",
        "financialOpened" to "Aberturas do Financeiro", "consistencyRoomOpened" to "Uso da Sala Consistência", "goalCreated" to "Metas criadas", "checkInCreated" to "Registros criados"
    ).forEach { (key, label) -> AdminKeyValue(label, activity[key]?.toString() ?: "0") }
    AdminNote("O resumo inclui as atividades registradas no aplicativo.")
}

// Renders each feedback item as a card with its type, status, author line,
// description and buttons that change its status.
@Composable
private fun AdminFeedback(items: List<AdminFeedbackItem>, onStatus: (String, String) -> Unit) {
    // The empty note and the loop are independent; with no items only the note shows.
    if (items.isEmpty()) AdminNote("Nenhum feedback enviado.")
    items.forEach { item ->
        Card {
            Column(
                Modifier.padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(item.type, fontWeight = FontWeight.Bold)
                    Text(item.status, fontWeight = FontWeight.SemiBold, color = AdminInk)
                }
                // The role text comes from adminRole, so any role other than PSYCHOLOGIST reads as
                // patient.
                Text(
                    "${item.userName} • ${adminRole(item.userRole)} • ${adminDate(item.createdAt)}",
                    style = MaterialTheme.typography.bodySmall
                )
                Text(item.description)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each button sends the feedback id with the status code, not the label; for
                    // example, "Em análise" calls onStatus(item.id, "IN_REVIEW"). All three
                    // buttons show whatever the current status is.
                    listOf("NEW" to "Novo", "IN_REVIEW" to "Em análise", "RESOLVED" to "Resolvido").forEach { (value, label) ->
                        TextButton(onClick = { onStatus(item.id, value) }, modifier = Modifier.weight(1f)) { Text(label) }
                    }
                }
            }
        }
    }
}

@Composable
private fun AdminSystem(system: Map<String, String>) {
    // Each key falls back to its own placeholder text when the map lacks it.
    AdminKeyValue("Versão do aplicativo", system["appVersion"] ?: "Não informada")
    AdminKeyValue("Ambiente", system["environment"] ?: "Não informado")
    AdminKeyValue("Autenticação", system["authentication"] ?: "Não disponível")
    AdminKeyValue("Banco", system["database"] ?: "Não disponível")
    AdminKeyValue("Notificações", system["notifications"] ?: "Não disponível")
    AdminKeyValue("Erros registrados", system["errors"] ?: "Não instrumentado")
    AdminKeyValue("Atualização", system["updatedAt"] ?: "Não disponível")
    AdminNote("Crashlytics e Analytics ainda não estão integrados; portanto, nenhum dado é simulado.")
}

/**
 * The caller's modifier carries the row weight, so paired cards share the row width.
 */
@Composable
private fun AdminMetricCard(metric: AdminMetric, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(ConsistenciaUiTokens.CardRadius.dp),
        color = AdminContainer
    ) {
        Column(
            Modifier.padding(14.dp)
        ) {
            Text(
                metric.value.toString(),
                fontWeight = FontWeight.Bold,
                color = AdminInk,
                style = MaterialTheme.typography.headlineMedium
            )
            Text(
                metric.label,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * Full-width tinted box used for notes and empty messages across panels.
 */
@Composable
internal fun AdminNote(text: String) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = AdminContainer
    ) {
        Text(
            text,
            modifier = Modifier.padding(13.dp)
        )
    }
}

/**
 * The label takes the remaining width and wraps, while the value stays at the end. A divider
 * follows each row, so consecutive calls form a ruled list.
 */
@Composable
private fun AdminKeyValue(label: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 7.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            label,
            modifier = Modifier.weight(1f)
        )
        Text(
            value,
            color = AdminInk,
            fontWeight = FontWeight.Bold
        )
    }
    HorizontalDivider()
}

/**
 * A 999.dp corner radius exceeds any chip height, so the corners are clamped into a pill shape.
 */
@Composable
private fun AdminRoleChip(text: String) {
    Surface(
        shape = RoundedCornerShape(999.dp),
        color = Color(0xFFFDF1D4)
    ) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
            color = Color(0xFF94670A),
            style = MaterialTheme.typography.labelSmall
        )
    }
}

/**
 * Muted small text on a tinted full-width card.
 */
@Composable
private fun AdminEmpty(text: String) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = AdminContainer)
    ) {
        Text(
            text,
            modifier = Modifier.padding(14.dp),
            color = MutedText,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * The value is cut to one line with an ellipsis, so a long value does not make the chip taller.
 */
@Composable
private fun AdminDetailChip(label: String, value: String) {
    Surface(
        shape = RoundedCornerShape(15.dp),
        color = AdminContainer
    ) {
        Column(modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)) {
            Text(label, color = MutedText, style = MaterialTheme.typography.labelSmall)
            Text(
                value,
                color = AdminInk,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * Shows TextDialog and forwards the typed text to onConfirm; the field starts empty each time the
 * dialog enters composition.
 */
@Composable
private fun AdminRoleDialog(user: AdminUser, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    TextDialog(
        title = "Alterar perfil",
        label = "USUARIO, SOCIO ou ADMIN",
        ok = "Salvar",
        onDismiss = onDismiss,
        onConfirm = onConfirm
    )
}

/**
 * Epoch milliseconds rendered in the device's default time zone; toDate below drops the time part.
 */
private fun Long.toDateTime(): String = Instant.ofEpochMilli(this)
.atZone(ZoneId.systemDefault())
.format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"))

private fun Long.toDate(): String = Instant.ofEpochMilli(this)
.atZone(ZoneId.systemDefault())
.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))

/**
 * Formats with one decimal using the pt-BR locale.
 */
private fun Double.plain(): String = "%.1f".format(Locale("pt", "BR"), this).replace(".0", "")

private fun Double.km(): String = "${plain()} km"

// Profile actions card; a set feedback type opens the dialog for writing the feedback.
@Composable
fun PlatformProfileActions(vm: ConsistenciaViewModel, user: LocalUser) {
    // Null keeps the dialog closed. The card buttons set PROBLEM or SUGGESTION, which opens it.
    val feedbackTypeState = remember { mutableStateOf<String?>(null) }
    var feedbackType by feedbackTypeState
    // Draft text. It survives closing with Fechar or an outside tap and is cleared only after a
    // send.
    val descriptionState = remember { mutableStateOf("") }
    var description by descriptionState
    // Result text of the last send, shown on the card.
    val feedbackStatusState = remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
        PlatformProfileActionsCard(vm, user, feedbackTypeState, feedbackStatusState)
    }
    ServiceConnectionCheck(vm)
    // The title checks for PROBLEM, and any other non-null type reads as a suggestion. Each edit
    // keeps only the first 1500 characters.
    if (feedbackType != null) AlertDialog(
        onDismissRequest = { feedbackType = null },
        title = { Text(if (feedbackType == "PROBLEM") "Relatar problema" else "Enviar sugestão") },
        text = {
            OutlinedTextField(description, { description = it.take(1500) }, modifier = Modifier.fillMaxWidth(), label = { Text("Descrição") }, supportingText = { Text("descreva claramente") })
        },
        confirmButton = { PlatformProfileActionsConfirmButton(scope, context, descriptionState, feedbackTypeState, feedbackStatusState) },
        dismissButton = { TextButton(onClick = { feedbackType = null }) { Text("Fechar") } },
    )
}

// Content of the "help and feedback" card: picks a feedback type, shows the last status
// and, for admins, offers the admin entry point.
@Composable
private fun PlatformProfileActionsCard(
    vm: ConsistenciaViewModel,
    user: LocalUser,
    feedbackType: MutableState<String?>,
    feedbackStatus: MutableState<String?>
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Ajuda e feedback", fontWeight = FontWeight.SemiBold)
        Text("Envie um problema ou sugestão.", style = MaterialTheme.typography.bodySmall)
        // Sets the type string that the dialog title reads and that is sent with the feedback.
        Button(
            onClick = { feedbackType.value = "PROBLEM" },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF9B3A3A))
        ) {
            Text("Relatar problema")
        }
        Button(
            onClick = { feedbackType.value = "SUGGESTION" },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF28776B))
        ) {
            Text("Enviar sugestão")
        }
        feedbackStatus.value?.let { status ->
            Text(status, style = MaterialTheme.typography.bodySmall)
        }
        // Uses the same top-level ADMIN check as the admin shell applies on entry.
        if (hasPermission(user, UserRole.ADMIN)) {
            Button(
                onClick = vm::enterAdminArea,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = AdminInk)
            ) {
                Text("Painel administrativo")
            }
        }
    }
}

// Confirm button of the feedback dialog; enabled once the description has at least 5 characters.
@Composable
private fun PlatformProfileActionsConfirmButton(
    scope: CoroutineScope,
    context: Context,
    description: MutableState<String>,
    feedbackType: MutableState<String?>,
    feedbackStatus: MutableState<String?>
) {
    // Returns without sending if the type was already cleared. After the send, the dialog closes
    // and the draft empties whether or not it succeeded; the outcome stays in feedbackStatus. The
    // length check trims first, so "  ab " counts 2 and keeps the button disabled.
    TextButton(
        onClick = {
            val type = feedbackType.value ?: return@TextButton
            scope.launch {
                // The description is trimmed again before it is sent.
                feedbackStatus.value = sendPlatformFeedback(context, type, description.value.trim())
                feedbackType.value = null
                description.value = ""
            }
        },
        enabled = description.value.trim().length >= 5
    ) {
        Text("Enviar")
    }
}

/**
 * Zero or negative timestamps mean not set, so 0L gives "Não disponível". Other values use pt-BR
 * day/month/year and time in the default time zone, with a new formatter on each call.
 */
internal fun adminDate(timestamp: Long): String {
    return if (timestamp <= 0L) "Não disponível" else SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("pt", "BR")).format(Date(timestamp))
}

/**
 * Any value other than PSYCHOLOGIST, including an empty one, is shown as patient.
 */
private fun adminRole(role: String): String = if (role == "PSYCHOLOGIST") "Psicólogo" else "Paciente"

/**
 * Secondary text tone for empty messages and chip labels.
 */
private val MutedText = Color(0xFF5F6B72)

/** The admin's view of one user: the row of the platform snapshot. */
private typealias AdminUser = AdminUserSummary

/**
 * Card with a bold title above the caller's content, used for the restricted-access message.
 */
@Composable
private fun AdminPanel(title: String, content: @Composable () -> Unit) {
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = AdminContainer)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, fontWeight = FontWeight.Bold, color = AdminInk)
            content()
        }
    }
}

// Psychologists who are also admins go back to their professional area from the shell.
private fun adminButtonAction(vm: ConsistenciaViewModel): () -> Unit = { vm.leaveAdminArea() }

@Composable
private fun adminActionLabel() {
    Text("Voltar à área profissional")
}

/**
 * Wraps ConsistenciaViewModel calls as lambdas; the shell content remembers them per instance.
 */
private fun adminUsersRefresh(vm: ConsistenciaViewModel): () -> Unit = { vm.refreshAdminApplications() }

private fun adminUsersApprove(vm: ConsistenciaViewModel): (String, String) -> Unit = { uid, note -> vm.approveProfessional(uid, note) }

private fun adminUsersReject(vm: ConsistenciaViewModel): (String, String) -> Unit = { uid, note -> vm.rejectProfessional(uid, note) }

/**
 * Delegates to reload with the same cells; the reload button calls it.
 */
private fun reloadShell(scope: CoroutineScope, context: Context, status: MutableState<String?>, days: MutableState<Int>, snapshot: MutableState<AdminPlatformSnapshot?>) =
    reload(scope, context, status, days, snapshot)

// Saves a feedback item's new status, then reloads the snapshot so the list shows it.
private fun onFeedbackStatus(
    scope: CoroutineScope,
    context: Context,
    status: MutableState<String?>,
    days: MutableState<Int>,
    snapshot: MutableState<AdminPlatformSnapshot?>,
    feedbackId: String,
    feedbackStatus: String,
) {
    // A false result leaves the snapshot as it is and only writes the error text. On success,
    // reload starts its own coroutine in the same scope.
    scope.launch {
        if (AdminPlatformGateway.updateFeedback(context, feedbackId, feedbackStatus)) reload(scope, context, status, days, snapshot)
        else status.value = "Não foi possível atualizar o feedback."
    }
}

@Composable
private fun adminReloadLabel() {
    Text("Atualizar painel")
}

// Today's AI use and the latest audited admin actions, under the applications.
@Composable
private fun AdminAuditAndAiUsage(audit: List<AuditEvent>, aiUsage: AiUsageToday?) {
    // The AI block is skipped when aiUsage is null, but audit rows still show.
    Text("Uso de IA e auditoria", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
    aiUsage?.let {
        AdminKeyValue("Uso de IA hoje", "${it.used} de ${it.globalLimit}")
        AdminKeyValue("Uso de IA em ${it.month}", "${it.monthlyUsed} de ${it.monthlyLimit} (${it.monthlyUsagePercent}%)")
    }
    if (audit.isEmpty()) AdminNote("Nenhuma ação registrada.")
    // Trimming drops the trailing space when detail is empty: action "A" with detail "" gives "A".
    audit.forEach { event -> AdminKeyValue("${event.action} ${event.detail}".trim(), adminDate(event.createdAt)) }
}

/** Sends the feedback and returns the text the profile card shows. */
private suspend fun sendPlatformFeedback(context: Context, type: String, description: String): String {
    // Telemetry is recorded only after a successful send; a failed send returns early with the
    // retry text.
    if (!AdminPlatformGateway.sendFeedback(context, type, description)) return "Não foi possível enviar agora. Tente novamente."
    ProductTelemetry.record(context, "feedback_sent")
    return "Obrigado! Seu feedback foi enviado."
}

/**
 * Keeps its own text state, starting empty each time it enters composition. Confirm passes the
 * text untrimmed, and both Cancel and an outside tap call onDismiss.
 */
@Composable
private fun TextDialog(title: String, label: String, ok: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    var text by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { OutlinedTextField(text, { text = it }, label = { Text(label) }, singleLine = true) },
        confirmButton = { TextButton(onClick = { onConfirm(text) }) { Text(ok) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } },
    )
}
