package br.com.pelbevel.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalTime

/**
 * The psychologist's availability: weekdays (ISO, 1 = Monday), hours, session length, blocked and
 * extra dates (aaaa-mm-dd, as the agenda keys them), booking advance and cancellation notice.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ProfessionalAvailabilitySection(vm: ConsistenciaViewModel) {
    LaunchedEffect(vm) { vm.refreshProfessionalAvailability() }
    val saved = vm.professionalAvailability
    var weekdays by remember(saved) { mutableStateOf(saved?.weekdays ?: setOf(1, 2, 3, 4, 5)) }
    var start by remember(saved) { mutableStateOf(clockText(saved?.startMinutes ?: 8 * 60)) }
    var end by remember(saved) { mutableStateOf(clockText(saved?.endMinutes ?: 18 * 60)) }
    var duration by remember(saved) { mutableStateOf((saved?.durationMinutes ?: 50).toString()) }
    var blocked by remember(saved) { mutableStateOf(saved?.blockedDates.orEmpty().sorted().joinToString(", ")) }
    var extra by remember(saved) { mutableStateOf(saved?.extraDates.orEmpty().sorted().joinToString(", ")) }
    var advance by remember(saved) { mutableStateOf((saved?.minimumAdvanceHours ?: 2).toString()) }
    var notice by remember(saved) { mutableStateOf((saved?.cancellationNoticeHours ?: 2).toString()) }
    var error by remember { mutableStateOf<String?>(null) }
    Text("Disponibilidade", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        listOf("Seg", "Ter", "Qua", "Qui", "Sex", "Sáb", "Dom").forEachIndexed { index, label ->
            val day = index + 1
            FilterChip(
                selected = day in weekdays,
                onClick = { weekdays = if (day in weekdays) weekdays - day else weekdays + day },
                label = { Text(label) },
            )
        }
    }
    val fields = listOf(
        Triple("Início (hh:mm)", start) { text: String -> start = text },
        Triple("Fim (hh:mm)", end) { text: String -> end = text },
        Triple("Duração da sessão (min)", duration) { text: String -> duration = text },
        Triple("Datas bloqueadas (aaaa-mm-dd, separadas por vírgula)", blocked) { text: String -> blocked = text },
        Triple("Datas extras (aaaa-mm-dd, separadas por vírgula)", extra) { text: String -> extra = text },
        Triple("Antecedência mínima para agendar (horas)", advance) { text: String -> advance = text },
        Triple("Aviso mínimo para cancelar (horas)", notice) { text: String -> notice = text },
    )
    fields.forEach { (label, value, onChange) ->
        OutlinedTextField(value, { onChange(it); error = null }, Modifier.fillMaxWidth(), label = { Text(label) })
    }
    Button(onClick = {
        val startMinutes = clockMinutes(start)
        val endMinutes = clockMinutes(end)
        val numbers = listOf(duration, advance, notice).map { it.trim().toIntOrNull() }
        if (startMinutes == null || endMinutes == null || numbers.any { it == null }) {
            error = "Revise os horários e os números informados."
        } else {
            vm.saveProfessionalAvailability(
                ProfessionalAvailability(
                    weekdays = weekdays,
                    startMinutes = startMinutes,
                    endMinutes = endMinutes,
                    durationMinutes = numbers[0]!!,
                    blockedDates = dateSet(blocked),
                    extraDates = dateSet(extra),
                    minimumAdvanceHours = numbers[1]!!,
                    cancellationNoticeHours = numbers[2]!!,
                ),
            )
        }
    }, Modifier.fillMaxWidth()) { Text("Salvar disponibilidade") }
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    vm.telehealthStatus?.let { Text(it) }
}

/**
 * Late tolerance: how long a patient may be late before the session can be ended by absence.
 */
@Composable
internal fun ProfessionalLateToleranceSection(vm: ConsistenciaViewModel) {
    var minutes by remember(vm.lateToleranceMinutes) { mutableStateOf(vm.lateToleranceMinutes.toString()) }
    var outOfRange by remember { mutableStateOf(false) }
    Text("Tolerância de atraso", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
    Text(
        "Passado esse tempo sem o paciente na sala, a sessão pode ser encerrada por ausência.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    OutlinedTextField(minutes, { minutes = it.filter(Char::isDigit).take(3); outOfRange = false }, Modifier.fillMaxWidth(), label = { Text("Minutos de tolerância (0 a 120)") })
    Button(onClick = {
        val value = minutes.toIntOrNull() ?: -1
        vm.saveLateToleranceMinutes(value) { ok -> outOfRange = !ok && value !in 0..120 }
    }, Modifier.fillMaxWidth()) { Text("Salvar tolerância") }
    if (outOfRange) Text("Informe de 0 a 120 minutos.", color = MaterialTheme.colorScheme.error)
    vm.sessionLogisticsStatus?.let { Text(it) }
}

private fun clockText(minutes: Int): String = "%02d:%02d".format(minutes / 60, minutes % 60)

private fun clockMinutes(text: String): Int? = runCatching { LocalTime.parse(text.trim()).let { it.hour * 60 + it.minute } }.getOrNull()

private fun dateSet(text: String): Set<String> = text.split(',', ' ').map { it.trim() }.filter { it.isNotEmpty() }.toSet()
