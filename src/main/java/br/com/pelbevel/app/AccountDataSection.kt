/*
 * Shows an account section with two separate flows: exporting the user's data and deleting the
 * account. Pressing export asks the view model for a JSON string and keeps it in local state. That
 * reveals the text, selectable for copying, and a share button that hands the same string to the
 * system share sheet. Deletion goes through a confirmation dialog held in a second boolean, and
 * only its confirm button calls the view model.
 */
package br.com.pelbevel.app

import android.content.Intent
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

/**
 * Export my data as JSON, shown and shared, and delete my account.
 */
@Composable
internal fun AccountDataSection(vm: ConsistenciaViewModel) {
    val context = LocalContext.current
    // Null until the first export, so the text and share button stay hidden; each later press
    // replaces it with a fresh string.
    var export by remember { mutableStateOf<String?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }
    Text("Meus dados e conta", style = MaterialTheme.typography.titleMedium)
    OutlinedButton(onClick = { export = vm.exportDataJson() }) { Text("Exportar meus dados") }
    export?.let { json ->
        SelectionContainer { Text(json, style = MaterialTheme.typography.bodySmall) }
        OutlinedButton(onClick = {
            val send = Intent(Intent.ACTION_SEND).setType("application/json").putExtra(Intent.EXTRA_TEXT, json)
            context.startActivity(Intent.createChooser(send, "Compartilhar meus dados"))
        }) { Text("Compartilhar exportação") }
    }
    OutlinedButton(onClick = { confirmDelete = true }) { Text("Excluir minha conta") }
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Excluir sua conta?") },
            text = { Text("Sua conta, seus registros e vínculos serão apagados. Esta ação não pode ser desfeita.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    vm.deleteMyAccount()
                }) { Text("Excluir") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Cancelar") } },
        )
    }
}
