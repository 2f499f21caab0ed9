package br.com.pelbevel.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Psychologist tab Visão: today's sessions, completed, upcoming, and the next session.
 */
@Composable
internal fun ProfessionalOverviewTab(vm: ConsistenciaViewModel, user: LocalUser) {
    val now = remember { mutableStateOf(System.currentTimeMillis()) }
    LaunchedEffect(vm) { professionalOverviewRefresh(vm, now) }
    val day = ProfessionalPanoramaData.day(vm.upcomingAppointments, now.value)
    TabColumn(ProfessionalTab.OVERVIEW.label) {
        GreetingText(user)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf(
                PanelMetric("Sessões hoje", day.sessions.toString(), android.R.drawable.ic_menu_today),
                PanelMetric("Concluídas", day.completed.toString(), android.R.drawable.ic_menu_agenda),
                PanelMetric("Próximas", day.upcoming.toString(), android.R.drawable.ic_menu_recent_history),
            ).forEach { PanelMetricCard(it, Modifier.weight(1f)) }
        }
        Text("Próxima sessão", fontWeight = FontWeight.Bold)
        val next = day.nextAppointment
        if (next == null) {
            Text("Nenhuma sessão confirmada por enquanto.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            val start = Instant.ofEpochMilli(next.startsAt).atZone(AgendaCalendar.zone)
            Text(next.patientName.ifBlank { "Paciente" }, style = MaterialTheme.typography.titleMedium)
            Text(start.format(DateTimeFormatter.ofPattern("EEEE, dd/MM 'às' HH:mm", Locale.forLanguageTag("pt-BR"))))
        }
    }
}

@Composable
private fun PanelMetricCard(metric: PanelMetric, modifier: Modifier = Modifier) {
    val accent = if (metric.attention) AgendaLateColor else ConsistenciaSectionColors.Vision
    // One node per metric, so it is read as "2, Sessões hoje".
    Surface(modifier.semantics(mergeDescendants = true) {}, RoundedCornerShape(ConsistenciaUiTokens.CardRadius.dp), ConsistenciaSectionColors.VisionContainer) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Icon(painterResource(metric.icon), contentDescription = null, Modifier.size(20.dp), tint = accent)
            Text(metric.value, color = accent, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            Text(metric.label, style = MaterialTheme.typography.bodySmall)
        }
    }
}
