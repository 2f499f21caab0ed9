package br.com.pelbevel.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The assistant chat: the conversation, a message field, send and clear. */
@Composable
internal fun ChatSection(vm: ConsistenciaViewModel) {
    var message by rememberSaveable { mutableStateOf("") }
    Text("Assistente", style = MaterialTheme.typography.titleMedium)
    vm.chatMessages.forEach { item ->
        Text(
            (if (item.fromUser) "Você: " else "Assistente: ") + item.text,
            color = if (item.fromUser) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.primary,
        )
    }
    if (vm.isChatProcessing) Text("Escrevendo resposta...")
    OutlinedTextField(message, { message = it }, Modifier.fillMaxWidth(), label = { Text("Mensagem ao assistente") })
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(enabled = message.isNotBlank() && !vm.isChatProcessing, onClick = { vm.sendChatMessage(message); message = "" }) {
            Text("Enviar")
        }
        if (vm.chatMessages.isNotEmpty()) TextButton(onClick = vm::clearChat) { Text("Limpar conversa") }
    }
}
