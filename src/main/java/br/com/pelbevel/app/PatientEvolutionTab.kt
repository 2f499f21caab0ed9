package br.com.pelbevel.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp

/**
 * Patient tab Evolução: the last 30 days per indicator, active days, completed sessions and active
 * goals.
 */
@Composable
internal fun PatientEvolutionTab(vm: ConsistenciaViewModel, user: LocalUser) {
    LaunchedEffect(user.id) { vm.refreshTelehealthAppointments() }
    val snapshot = remember(vm.checkIns, vm.upcomingAppointments, vm.goals) {
        EvolutionPanoramaData.snapshot(vm.checkIns, vm.upcomingAppointments, vm.goals, System.currentTimeMillis())
    }
    TabColumn(AppTab.EVOLUTION.label) {
        Text("Últimos 30 dias", style = MaterialTheme.typography.titleMedium)
        Text("Dias com registro: ${snapshot.activeDays}")
        Text("Sessões concluídas: ${snapshot.completedSessions}")
        Text("Metas ativas: ${snapshot.activeGoals}")
        EvolutionIndicator.entries.forEach { indicator ->
            Text("${indicator.label}: ${EvolutionPanoramaData.label(snapshot.average(indicator))}", style = MaterialTheme.typography.titleSmall)
            EvolutionChart(snapshot, indicator)
        }
    }
}

/** The indicator's values across the window, 0 at the bottom and 10 at the top. */
@Composable
private fun EvolutionChart(snapshot: EvolutionPanoramaSnapshot, indicator: EvolutionIndicator) {
    val points = snapshot.points(indicator)
    if (points.isEmpty()) return
    val color = MaterialTheme.colorScheme.primary
    Canvas(Modifier.fillMaxWidth().height(56.dp)) {
        val offsets = points.map { point ->
            Offset(size.width * (point.createdAt - snapshot.from) / (snapshot.to - snapshot.from), size.height * (1 - point.value / 10f))
        }
        offsets.zipWithNext { a, b -> drawLine(color, a, b, strokeWidth = 3f) }
        offsets.forEach { drawCircle(color, radius = 5f, center = it) }
    }
}
