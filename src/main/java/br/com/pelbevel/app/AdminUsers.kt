/*
 * Draws an admin screen in two parts: professional applications that await review, and a list of
 * platform users that can be browsed. All data comes in as parameters. Every action leaves through
 * the onRefresh, onApprove or onReject callbacks. Remembered local state holds the chosen
 * category, the search text, the one expanded user card, how many users are visible, and a pending
 * review made of target, action and note. Approve and Reject only fill that pending review, and
 * the confirmation dialog at the bottom calls the callbacks. Every way out of the dialog clears
 * the target and the action.
 */
package br.com.pelbevel.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Locale

/**
 * Emits its texts, cards and buttons with no enclosing layout of its own, so the caller's
 * container decides how they stack. The callbacks receive an application uid and the review note.
 */
@Composable
internal fun AdminUsers(
    users: List<AdminUserSummary>,
    applications: List<ProfessionalApplication>,
    adminStatus: String?,
    onRefresh: () -> Unit,
    onApprove: (String, String) -> Unit,
    onReject: (String, String) -> Unit
) {
    // Only the two toggle buttons below ever change this. It is compared with summary.role, so it
    // must match the role strings exactly.
    var adminUsersCategory by remember { mutableStateOf("PSYCHOLOGIST") }
    var adminUsersSearch by remember { mutableStateOf("") }
    // Expansion and paging start over whenever the category or the search changes.
    var adminUsersExpandedId by remember(adminUsersCategory, adminUsersSearch) { mutableStateOf<String?>(null) }
    // Starts at 20 and grows by 20 with each "show more" tap.
    var adminUsersVisibleCount by remember(adminUsersCategory, adminUsersSearch) { mutableStateOf(20) }
    // Target and action are set together by the card buttons and cleared together on every close.
    // They are not keyed on category or search, so an open dialog survives filter changes.
    var adminUsersReviewTarget by remember { mutableStateOf<ProfessionalApplication?>(null) }
    var adminUsersReviewAction by remember { mutableStateOf<String?>(null) }
    // Reset to empty whenever a dialog opens and after a confirm, but not on cancel. Because
    // opening always resets it, a cancelled note never reaches the next review.
    var adminUsersReviewNote by remember { mutableStateOf("") }
    // Applications in any other status get no card here.
    val pendingApplications = applications.filter {
        it.status == ProfessionalStatus.PENDING
    }

    Text(
        text = "Aguardando aprovação",
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleLarge
    )
    Text(
        text = "Confira o nome e o registro profissional antes de liberar o acesso.",
        style = MaterialTheme.typography.bodySmall
    )
    if (adminStatus != null) {
        Text(
            text = adminStatus,
            style = MaterialTheme.typography.bodySmall
        )
    }
    // The refresh button further down is shown whether or not there are pending cards.
    if (pendingApplications.isEmpty()) {
        AdminNote("Nenhuma solicitação profissional pendente.")
    } else {
        pendingApplications.forEach { application ->
            Card(
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surface
                )
            ) {
                Column(
                    modifier = Modifier.padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Text(
                        text = application.displayName.ifBlank {
                            "Profissional"
                        },
                        fontWeight = FontWeight.Bold
                    )
                    Text(application.email)
                    // The number is the whole CRP, region included.
                    Text("CRP " + application.crpNumber)
                    // The phone line is left out entirely when the number is blank.
                    if (application.phoneNumber.isNotBlank()) {
                        Text("Celular: ${application.phoneNumber}")
                    }
                    Text(
                        "Solicitado em ${adminDate(application.submittedAt)}",
                        style = MaterialTheme.typography.bodySmall
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Does not call onApprove. It records the application and the action and
                        // clears the note, so the dialog below asks for confirmation first.
                        Button(
                            onClick = {
                                adminUsersReviewTarget = application
                                adminUsersReviewAction = "APPROVE"
                                adminUsersReviewNote = ""
                            },
                            modifier = Modifier.weight(1f)
                        ) {
                            Text("Aprovar")
                        }
                        OutlinedButton(
                            onClick = {
                                adminUsersReviewTarget = application
                                adminUsersReviewAction = "REJECT"
                                adminUsersReviewNote = ""
                            },
                            modifier = Modifier.weight(1f)
                        ) {
                            Text("Rejeitar")
                        }
                    }
                }
            }
        }
    }
    OutlinedButton(
        onClick = onRefresh,
        modifier = Modifier.fillMaxWidth()
    ) {
        Text("Atualizar solicitações")
    }

    HorizontalDivider()
    Text(
        text = "Usuários da plataforma",
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleLarge
    )
    // Both counts come from the full users list, not the filtered one. With 12 psychologists and a
    // search matching 3, the label still reads "Psicólogos (12)". Users with any other role are
    // counted in neither tab and appear in neither list.
    val psychologistCount = users.count {
        it.role == "PSYCHOLOGIST"
    }
    val patientCount = users.count {
        it.role == "PATIENT"
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The selected category shows as a filled Button and the other as an outlined one. Tapping
        // either sets the category, so tapping the selected one changes nothing.
        listOf(
            "PSYCHOLOGIST" to "Psicólogos ($psychologistCount)",
            "PATIENT" to "Pacientes ($patientCount)"
        ).forEach { (category, label) ->
            if (adminUsersCategory == category) {
                Button(
                    onClick = { adminUsersCategory = category },
                    modifier = Modifier.weight(1f)
                ) {
                    Text(label)
                }
            } else {
                OutlinedButton(
                    onClick = { adminUsersCategory = category },
                    modifier = Modifier.weight(1f)
                ) {
                    Text(label)
                }
            }
        }
    }

    // Input is cut to 100 characters, so a pasted 150-character text keeps only its first 100.
    OutlinedTextField(
        value = adminUsersSearch,
        onValueChange = { adminUsersSearch = it.take(100) },
        modifier = Modifier.fillMaxWidth(),
        label = {
            Text(
                if (adminUsersCategory == "PSYCHOLOGIST") {
                    "Pesquisar nome ou CRP"
                } else {
                    "Pesquisar nome"
                }
            )
        },
        trailingIcon = {
            if (adminUsersSearch.isNotBlank()) {
                // Shown only while the search holds non-whitespace text.
                TextButton(onClick = { adminUsersSearch = "" }) {
                    Text("Limpar")
                }
            }
        },
        singleLine = true
    )
    // The trimmed text drives both the matching and the result message, so "  ana " searches for
    // "ana". A blank search keeps every user of the category.
    val normalizedSearch = adminUsersSearch.trim()
    // Filters by role, then keeps users whose name contains the search case-insensitively. For
    // psychologists only, a match in the CRP also counts. The result is sorted by name.
    val filteredUsers = users.filter {
        it.role == adminUsersCategory
    }.filter { summary ->
        normalizedSearch.isBlank() ||
            summary.name.contains(normalizedSearch, ignoreCase = true) ||
            (
                adminUsersCategory == "PSYCHOLOGIST" &&
                    summary.crp.contains(normalizedSearch, ignoreCase = true)
                )
    }.sortedBy {
        // Lowercasing gives "ana" < "Bruno" instead of putting uppercase first. Blank names sort
        // to the top because the empty string is smallest.
        it.name.lowercase(Locale.getDefault())
    }

    Text(
        text = if (normalizedSearch.isBlank()) {
            "${filteredUsers.size} usuário(s) nesta categoria."
        } else {
            "${filteredUsers.size} resultado(s) para “$normalizedSearch”."
        },
        style = MaterialTheme.typography.bodySmall
    )
    // The message differs for an empty category and for a search with no matches.
    if (filteredUsers.isEmpty()) {
        AdminNote(
            if (normalizedSearch.isBlank()) {
                "Nenhum usuário nesta categoria."
            } else {
                "Nenhum usuário encontrado."
            }
        )
    }

    // Paging: with 45 results the list shows 20, then 40, then all 45.
    filteredUsers.take(adminUsersVisibleCount).forEach { summary ->
        val expanded = adminUsersExpandedId == summary.id
        Card(
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surface
            )
        ) {
            Column(
                modifier = Modifier.padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Text(summary.name.ifBlank { "Usuário sem nome cadastrado" }, fontWeight = FontWeight.Bold)
                Text(summary.email.ifBlank { "E-mail não informado" })
                Text("Cadastro: ${adminDate(summary.createdAt)}")
                // Only psychologists get a CRP line, and a blank CRP reads "pendente".
                if (summary.role == "PSYCHOLOGIST") {
                    Text("CRP ${summary.crp.ifBlank { "pendente" }}")
                }

                // Tapping the open card closes it, and tapping another card moves the expansion
                // there.
                OutlinedButton(
                    onClick = {
                        adminUsersExpandedId = if (expanded) {
                            null
                        } else {
                            summary.id
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(if (expanded) "Ocultar dados" else "Ver dados")
                }

                if (expanded) {
                    HorizontalDivider()
                    Text(
                        text = "Dados nesta página",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold
                    )
                    // Psychologists see their link and session counters, and every other role sees
                    // the patient-side fields.
                    if (summary.role == "PSYCHOLOGIST") {
                        Text("Pacientes vinculados (ativos): ${summary.activeLinksCount}")
                        Text("Pacientes vinculados (pendentes): ${summary.pendingLinksCount}")
                        Text("Pacientes vinculados (encerrados): ${summary.endedLinksCount}")
                        Text("Sessões atribuídas: ${summary.sessionCount}")
                        Text("Pacientes com registros: ${summary.patientsWithRecordCount}")
                        Text("Próximas sessões: ${summary.upcomingSessionsCount}")
                        Text("Sessões concluídas: ${summary.completedSessionsCount}")
                    } else {
                        Text("Seus pacientes vinculados: ${summary.patientsCount}")
                        Text("Convites pendentes para você: ${summary.pendingLinksCount}")
                        Text("Vínculos encerrados: ${summary.endedLinksCount}")
                        Text("Suas sessões: ${summary.sessionCount}")
                    }
                    AdminNote("Para proteger a privacidade, esta lista não exibe prontuários, registros emocionais, relatos nem conteúdo sensível das sessões.")
                }
            }
        }
    }

    // Shown while hidden users remain. The label gives the next step, capped at 20: with 45
    // results and 40 visible it reads "Mostrar mais 5".
    if (filteredUsers.size > adminUsersVisibleCount) {
        OutlinedButton(
            onClick = { adminUsersVisibleCount += 20 },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Mostrar mais ${minOf(20, filteredUsers.size - adminUsersVisibleCount)}")
        }
    }
    AdminNote(
        "Esta lista contém apenas dados operacionais. Prontuários, registros emocionais e conteúdo de sessões não são carregados."
    )

    // Copied into locals because delegated state properties cannot be smart-cast, and the dialog
    // needs non-null values inside its lambdas.
    val reviewTarget = adminUsersReviewTarget
    val reviewAction = adminUsersReviewAction
    if (reviewTarget != null && reviewAction != null) {
        // Any action other than "APPROVE" is treated as a rejection. The card buttons only ever
        // set "APPROVE" or "REJECT".
        val approve = reviewAction == "APPROVE"
        // Dismissing clears target and action, so the dialog is gone on the next recomposition.
        AlertDialog(
            onDismissRequest = {
                adminUsersReviewTarget = null
                adminUsersReviewAction = null
            },
            title = {
                Text(if (approve) "Aprovar psicólogo?" else "Rejeitar solicitação?")
            },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    modifier = Modifier
                ) {
                    Text(
                        "${reviewTarget.displayName}\n" +
                            "CRP ${reviewTarget.crpNumber}"
                    )
                    Text(
                        if (approve) {
                            "A aprovação libera as funções profissionais desta conta."
                        } else {
                            "A conta continuará sem acesso às funções profissionais."
                        },
                        style = MaterialTheme.typography.bodySmall
                    )
                    // The note is cut to 1000 characters.
                    OutlinedTextField(
                        value = adminUsersReviewNote,
                        onValueChange = { adminUsersReviewNote = it.take(1000) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Observação (opcional)") }
                    )
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        if (approve) {
                            // Passes the application's uid and the note exactly as typed, which
                            // may be empty. The state is then cleared so the dialog closes right
                            // after the callback.
                            onApprove(reviewTarget.uid, adminUsersReviewNote)
                        } else {
                            onReject(reviewTarget.uid, adminUsersReviewNote)
                        }
                        adminUsersReviewTarget = null
                        adminUsersReviewAction = null
                        adminUsersReviewNote = ""
                    }
                ) {
                    Text(if (approve) "Confirmar aprovação" else "Confirmar rejeição")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        adminUsersReviewTarget = null
                        adminUsersReviewAction = null
                    }
                ) {
                    // Cancelling only clears target and action, and the note is reset the next
                    // time a dialog opens.
                    Text("Cancelar")
                }
            }
        )
    }
}
