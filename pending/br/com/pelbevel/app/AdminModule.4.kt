package br.com.pelbevel.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
private fun AdminOverview(data: AdminPlatformSnapshot) {
    Text("Visão geral", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
    // Two cards per row, so five totals give rows of 2, 2 and 1.
    data.totals.chunked(2).forEach { row ->
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            row.forEach { metric -> AdminMetricCard(metric, Modifier.weight(1f)) }
            // Keeps a lone card in the last row at half width
            if (row.size == 1) Spacer(Modifier.weight(1f))
        }
    }

    Text("Atenção", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
    // An empty list, or one with no value above zero, shows only the note; zero and negative
    // counts are never listed.
    if (data.attention.none { metric -> metric.value > 0 }) {
        AdminNote("Nenhum item urgente neste momento.")
    } else {
        data.attention.filter { metric -> metric.value > 0 }.forEach { metric ->
            AdminNote("${metric.value} ${metric.label}")
        }
    }

    Text("Atividade recente", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
    // Rows always follow this fixed order; any other keys in activity are never shown.
    listOf("newUsers", "appointmentRequested", "sessionCompleted", "productEvents").forEach { key ->
        val label = when (key) {
            "newUsers" -> "Novos cadastros"
            "appointmentRequested" -> "Agendamentos solicitados"
            "sessionCompleted" -> "Sessões concluídas"
            else -> "Eventos de utilização"
        }
        // A key missing from activity still gets a row, shown as 0.
        AdminKeyValue(label, (data.activity[key] ?: 0).toString())
    }
}
