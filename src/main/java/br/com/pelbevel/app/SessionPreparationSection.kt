package br.com.pelbevel.app

import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.platform.LocalContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Topics and a note for the next scheduled session, kept on this device by
 * PatientSessionPreparationStore. The sessions section beside it refreshes the appointments.
 */
@Composable
internal fun SessionPreparationSection(vm: ConsistenciaViewModel, user: LocalUser) {
    val context = LocalContext.current
    Text("Preparação para a próxima sessão", style = MaterialTheme.typography.titleMedium)
    val now = System.currentTimeMillis()
    val next = vm.upcomingAppointments.firstOrNull { it.endsAt > now && it.status in setOf("SCHEDULED", "CONFIRMED") }
    if (next == null) {
        Text("Nenhuma sessão marcada.")
        return
    }
    Text("Sessão de " + sessionDateTimeText(next.startsAt, "dd/MM/yyyy 'às' HH:mm"))
    var saved by remember(next.id) { mutableStateOf(PatientSessionPreparationStore.load(context, user.id, next.id)) }
    var topics by remember(next.id) { mutableStateOf(saved?.topics?.joinToString(", ").orEmpty()) }
    var note by remember(next.id) { mutableStateOf(saved?.note.orEmpty()) }
    OutlinedTextField(topics, { topics = it }, Modifier.fillMaxWidth(), label = { Text("Assuntos (separados por vírgula)") })
    OutlinedTextField(note, { note = it }, Modifier.fillMaxWidth(), label = { Text("Anotação para a sessão") }, minLines = 2)
    OutlinedButton(
        modifier = Modifier.fillMaxWidth(),
        onClick = {
            val time = System.currentTimeMillis()
            val preparation = PatientSessionPreparation(
                patientId = user.id,
                sessionId = next.id,
                topics = topics.split(',').map { it.trim() }.filter { it.isNotBlank() }.toSet(),
                note = note.trim(),
                createdAt = saved?.createdAt ?: time,
                updatedAt = time,
            )
            PatientSessionPreparationStore.save(context, preparation)
            saved = preparation
        },
    ) { Text("Salvar preparação") }
    saved?.let { Text("Preparação salva em " + SimpleDateFormat("dd/MM 'às' HH:mm", Locale("pt", "BR")).format(Date(it.updatedAt)), style = MaterialTheme.typography.bodySmall) }
}
