package br.com.pelbevel.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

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
                Text(item.name.ifBlank { "Usuário" }, fontWeight = FontWeight.Bold)
                Text(if (item.active) "Conta ativa" else "Conta inativa", style = MaterialTheme.typography.bodySmall)
            }
            // Only one id is held, so opening this card collapses any other open card, and tapping
            // an open card sets the id to null.
            TextButton(onClick = {
                expandedUserId.value = if (expanded) null else item.id
            }) { Text(if (expanded) "Recolher" else "Ver detalhes") }
        }
        if (expanded) {
            HorizontalDivider(modifier = Modifier.padding(vertical = 5.dp))
            // The CRP line appears only for psychologists with a non-blank CRP.
            if (category.value == "PSYCHOLOGIST" && item.crp.isNotBlank()) Text("CRP ${item.crp}")
            Text("Cadastro: ${adminDate(item.createdAt)}")
            // The category picks the last field: psychologists show their patient count, while
            // others show the linked psychologist, with "Não vinculado" when the label is blank.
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
    val uid = target.uid
    val note = reviewNote.value
    // The callback runs before the review state is cleared, so it receives the uid and the note as
    // they were at submit time.
    if (approving) onApprove(uid, note) else onReject(uid, note)
    reviewTarget.value = null
    reviewAction.value = null
}
