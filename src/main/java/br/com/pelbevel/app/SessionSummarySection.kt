/*
 * Lets the patient ask the view model for a session summary built from their check-ins, then edit
 * the prepared text here. The edited text stays in this composable's draft until a button passes
 * it to the view model, either to save it or, when the current sharing allows summaries, to save
 * and publish it to the linked psychologist.
 */
package br.com.pelbevel.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

/**
 * The session summary: prepared from the check-ins, edited and saved, then shared with the
 * linked psychologist when the patient allowed summaries.
 */
@Composable
internal fun SessionSummarySection(vm: ConsistenciaViewModel) {
    Text("Resumo para a sessão", style = MaterialTheme.typography.titleMedium)
    // Disabled when there are no check-ins or while a preparation is running, so a second request
    // cannot start before the first one ends.
    OutlinedButton(
        modifier = Modifier.fillMaxWidth(),
        enabled = vm.checkIns.isNotEmpty() && !vm.isSessionSummaryProcessing,
        onClick = vm::prepareSessionSummary,
    ) { Text("Preparar resumo") }
    if (vm.isSessionSummaryProcessing) Text("Preparando o resumo...")
    // Nothing below this line is shown until the view model holds a prepared summary.
    val prepared = vm.preparedSessionSummary ?: return
    // Keyed on prepared, so the draft restarts from the view model's text whenever that text
    // changes, and any edits typed since then are lost.
    var draft by remember(prepared) { mutableStateOf(prepared) }
    OutlinedTextField(draft, { draft = it }, Modifier.fillMaxWidth(), label = { Text("Resumo") }, minLines = 4)
    OutlinedButton(modifier = Modifier.fillMaxWidth(), onClick = { vm.savePreparedSessionSummary(draft) }) { Text("Salvar resumo") }
    // A null sharing, meaning no linked psychologist, is treated the same as sharing that does not
    // allow summaries.
    if (vm.currentSharing()?.shareSummary == true) {
        Button(
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                vm.savePreparedSessionSummary(draft)
                vm.publishSessionSummary(vm.preparedSessionSummary.orEmpty())
            },
        ) { Text("Compartilhar com meu psicólogo(a)") }
        vm.cloudNotice?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
    } else {
        Text("Para compartilhar o resumo, vincule um psicólogo(a) autorizando o resumo.", style = MaterialTheme.typography.bodySmall)
    }
}
