package br.com.pelbevel.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp

/**
 * Patient tab Sessão: the online sessions, the preparation and summary for a session, and the
 * check-in history.
 */
@Composable
internal fun PatientDiaryTab(vm: ConsistenciaViewModel, user: LocalUser, onOpenTab: (AppTab) -> Unit) {
    TabColumn(AppTab.DIARY.label) {
        PatientSessionsSection(vm, user, onOpenTab)
        SessionPreparationSection(vm, user)
        SessionSummarySection(vm)
        CheckInHistorySection(vm)
    }
}

/** The saved check-ins, newest first, each editable and removable. */
@Composable
private fun CheckInHistorySection(vm: ConsistenciaViewModel) {
    val retry = remember(vm) { DiaryRetryRecentCheckInSync(vm) }
    var editingId by rememberSaveable { mutableStateOf<String?>(null) }
    var deleting by remember { mutableStateOf<CheckIn?>(null) }
    Text("Histórico de check-ins", style = MaterialTheme.typography.titleMedium)
    CheckInSyncStatus(vm, retry)
    if (vm.checkIns.isEmpty()) Text("Nenhum check-in registrado ainda.")
    vm.checkIns.forEach { item ->
        if (item.id == editingId) {
            CheckInForm(item, "Salvar alteração") { scores, note, smallAction ->
                vm.updateCheckIn(item, scores[0], scores[1], scores[2], scores[3], scores[4], note, smallAction)
                editingId = null
            }
            TextButton(onClick = { editingId = null }) { Text("Cancelar edição") }
        } else {
            CheckInCard(item) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = { editingId = item.id }) { Text("Editar") }
                    TextButton(onClick = { deleting = item }) { Text("Excluir") }
                }
            }
        }
    }
    deleting?.let { item ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text("Excluir check-in?") },
            text = { Text("O registro será removido deste aparelho e da nuvem.") },
            confirmButton = { TextButton(onClick = { vm.deleteCheckIn(item); deleting = null }) { Text("Excluir registro") } },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text("Cancelar") } },
        )
    }
}
