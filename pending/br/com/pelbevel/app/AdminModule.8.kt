package br.com.pelbevel.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private val AdminInk = Color(0xFF263B46)

// Renders each feedback item as a card with its type, status, author line,
// description and buttons that change its status.
@Composable
private fun AdminFeedback(items: List<AdminFeedbackItem>, onStatus: (String, String) -> Unit) {
    // On an empty list only this note appears, because forEach then draws no cards.
    if (items.isEmpty()) AdminNote("Nenhum feedback enviado.")
    items.forEach { item ->
        Card {
            Column(
                Modifier.padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(item.type, fontWeight = FontWeight.Bold)
                    // The status appears as the raw stored value, not as one of the button labels.
                    Text(item.status, fontWeight = FontWeight.SemiBold, color = AdminInk)
                }
                Text(
                    "${item.userName} • ${adminRole(item.userRole)} • ${adminDate(item.createdAt)}",
                    style = MaterialTheme.typography.bodySmall
                )
                Text(item.description)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each button sends the stored status value (such as "IN_REVIEW") with the
                    // item id, while only the Portuguese label is shown. All three buttons appear
                    // whatever the current status, so pressing the current one sends it again.
                    listOf("NEW" to "Novo", "IN_REVIEW" to "Em análise", "RESOLVED" to "Resolvido").forEach { (value, label) ->
                        TextButton(onClick = { onStatus(item.id, value) }, modifier = Modifier.weight(1f)) { Text(label) }
                    }
                }
            }
        }
    }
}
