package br.com.pelbevel.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun AdminActivity(activity: Map<String, Int>, days: Int, onDays: (Int) -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        // Only 1, 7 and 30 are offered. The one equal to days is drawn filled, the rest outlined,
        // and every button calls onDays, even when already selected.
        listOf(1 to "Hoje", 7 to "7 dias", 30 to "30 dias").forEach { (value, label) ->
            if (days == value) Button({ onDays(value) }, Modifier.weight(1f)) { Text(label) } else OutlinedButton({ onDays(value) }, Modifier.weight(1f)) { Text(label) }
        }
    }
    // Metrics always show in this fixed order, and a key missing from activity displays as "0", so
    // absent data looks the same as a real zero.
    listOf(
        "activeUsers" to "Usuários ativos", "sessionCreated" to "Sessões criadas", "sessionCompleted" to "Sessões concluídas",
        "appointmentRequested" to "Agendamentos solicitados", "appointmentConfirmed" to "Agendamentos confirmados", "postSessionCompleted" to "Uso do pós-sessão",
        "financialOpened" to "Aberturas do Financeiro", "consistencyRoomOpened" to "Uso da Sala Consistência", "goalCreated" to "Metas criadas", "checkInCreated" to "Registros criados"
    ).forEach { (key, label) -> AdminKeyValue(label, activity[key]?.toString() ?: "0") }
    AdminNote("O resumo inclui as atividades registradas no aplicativo.")
}
