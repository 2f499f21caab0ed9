package br.com.pelbevel.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.runtime.rememberCoroutineScope

// Profile actions card; a set feedback type opens the dialog for writing the feedback.
@Composable
fun PlatformProfileActions(vm: ConsistenciaViewModel, user: LocalUser) {
    // Null keeps the dialog hidden. "PROBLEM" gives the problem-report title, and any other
    // non-null value gives the suggestion title.
    var feedbackType by remember { mutableStateOf<String?>(null) }
    // Kept when the dialog closes, so reopening shows the earlier text. Every edit, pasted text
    // included, is cut to its first 1500 characters.
    var description by remember { mutableStateOf("") }
    var feedbackStatus by remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {}
    // Both the outside tap and "Fechar" close the dialog only by clearing feedbackType.
    if (feedbackType != null) AlertDialog(
        onDismissRequest = { feedbackType = null },
        title = { Text(if (feedbackType == "PROBLEM") "Relatar problema" else "Enviar sugestão") },
        text = {
            OutlinedTextField(description, { description = it.take(1500) }, modifier = Modifier.fillMaxWidth(), label = { Text("Descrição") }, supportingText = { Text("descreva claramente") })
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = { feedbackType = null }) { Text("Fechar") } },
    )
}
