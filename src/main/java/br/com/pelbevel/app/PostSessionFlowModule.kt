/*
 * Builds the Compose screens and dialogs for the period after a telehealth session: a card that
 * shows the professional a patient's self-reported scores, a dialog of follow-up actions, a dialog
 * that books the next session, and the patient's questionnaire screen. Each composable only
 * reports choices through callbacks, while flags such as saving, saved and statusMessage come from
 * the caller. The questionnaire and booking dialog keep their inputs in state remembered with
 * appointment.id as key, so a different appointment starts with empty fields. Values are only
 * passed on once they pass the local checks: all six ratings within 1..5, or a future date and
 * time that parse.
 */
package br.com.pelbevel.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Shows each score as given over 5 with no clamping, so the caller decides whether values outside
 * 1..5 can reach this card.
 */
@Composable
fun ProfessionalPatientPostSessionFeedbackCard(feedback: PatientPostSessionFeedback) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.45f)
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text("Relato pós-sessão do paciente", fontWeight = FontWeight.Bold)
            Text(
                "Humor ${feedback.mood}/5 • Ansiedade ${feedback.anxiety}/5 • Energia ${feedback.energy}/5",
                style = MaterialTheme.typography.bodySmall
            )
            Text(
                "Tensão ${feedback.tension}/5 • Clareza ${feedback.clarity}/5",
                style = MaterialTheme.typography.bodySmall
            )
            Text(
                "Experiência da sessão: ${feedback.experienceRating}/5",
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodySmall
            )
            // A comment that is empty or only whitespace produces no line at all rather than an
            // empty "Comentário:" label.
            if (feedback.comment.isNotBlank()) {
                Text(
                    "Comentário: ${feedback.comment}",
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // submittedAt is read as epoch milliseconds, and zero or a negative value hides the
            // line. The formatter uses the device's default time zone, so the same timestamp can
            // read differently on another device.
            if (feedback.submittedAt > 0L) {
                Text(
                    "Registrado em ${
                        SimpleDateFormat("dd/MM/yyyy 'às' HH:mm", Locale("pt", "BR"))
                            .format(Date(feedback.submittedAt))
                    }",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            Text(
                "Autorrelato do paciente; não representa diagnóstico automático.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

/**
 * Has no confirm button; each action button only invokes its callback, so closing the dialog after
 * an action is left to the caller.
 */
@Composable
fun SessionFinishedActionsDialog(
    patientName: String,
    onDismiss: () -> Unit,
    onPostSession: () -> Unit,
    onFinance: () -> Unit,
    onScheduleNext: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Fechar") } },
        title = { Text("Sessão finalizada") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // A blank name, including one made only of spaces, falls back to the generic
                // "Paciente".
                Text("${patientName.ifBlank { "Paciente" }} • O que deseja fazer agora?", style = MaterialTheme.typography.bodyMedium)
                Button(onClick = onPostSession, modifier = Modifier.fillMaxWidth()) { Text("Aplicar/editar formulário pós-sessão") }
                OutlinedButton(onClick = onFinance, modifier = Modifier.fillMaxWidth()) { Text("Registrar pagamento no financeiro") }
                OutlinedButton(onClick = onScheduleNext, modifier = Modifier.fillMaxWidth()) { Text("Marcar próxima sessão") }
            }
        }
    )
}

@Composable
fun QuickScheduleNextSessionDialog(
    appointment: TelehealthAppointment,
    onDismiss: () -> Unit,
    onConfirm: (Long, Int, String) -> Unit
) {
    // Keyed by appointment.id so the typed date, time and error reset when the dialog is shown for
    // another appointment.
    var date by remember(appointment.id) { mutableStateOf("") }
    var time by remember(appointment.id) { mutableStateOf("") }
    var error by remember(appointment.id) { mutableStateOf<String?>(null) }
    // Reuses the current session's length in whole minutes, clamped to 20..120. For example, a
    // 50-minute session gives 50, a 10-minute one gives 20, a 3-hour one gives 120, and an end
    // before the start also gives 20.
    val durationMinutes = (((appointment.endsAt - appointment.startsAt) / 60_000L).toInt()).coerceIn(20, 120)

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                val formatter = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("pt", "BR")).apply {
                    // Non-lenient parsing makes an impossible date such as 31/02 fail instead of
                    // rolling over into March. The thrown ParseException is caught by runCatching
                    // and turns into null.
                    isLenient = false
                }
                val parsedStartsAt = runCatching { formatter.parse("${date.trim()} ${time.trim()}")?.time }.getOrNull()
                error = when {
                    // The checks run in order and only the first failing one is shown. For
                    // example, "5/4/2026" has length 8 and gets the date-format message before any
                    // parsing result is considered.
                    date.length != 10 -> "Informe a data no formato dia/mês/ano."
                    time.length != 5 -> "Informe o horário no formato hora:minuto."
                    // The start must be strictly later than the current clock reading at the
                    // moment Confirmar is pressed, not when the dialog opened.
                    parsedStartsAt == null || parsedStartsAt <= System.currentTimeMillis() -> "Escolha uma data e um horário futuros."
                    else -> null
                }
                if (error == null) onConfirm(parsedStartsAt!!, durationMinutes, appointment.meetingUrl)
            }) { Text("Confirmar") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } },
        title = { Text("Marcar próxima sessão") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Paciente já selecionado. Escolha apenas o próximo dia e horário.")
                // Input is cut to the 10 characters of dd/MM/yyyy. Any edit clears a shown error
                // until Confirmar is pressed again.
                OutlinedTextField(value = date, onValueChange = { date = it.take(10); error = null }, modifier = Modifier.fillMaxWidth(), label = { Text("Dia da próxima sessão") }, placeholder = { Text("25/04/2026") })
                OutlinedTextField(value = time, onValueChange = { time = it.take(5); error = null }, modifier = Modifier.fillMaxWidth(), label = { Text("Horário") }, placeholder = { Text("14:30") })
                // The note depends only on whether the current appointment has a non-blank
                // meetingUrl.
                Text(
                    "Duração reaproveitada: $durationMinutes min" +
                        (if (appointment.meetingUrl.isNotBlank()) " • Google Meet mantido como alternativa" else " • Sala Consistência será a opção principal"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                // The error appears only after a failed Confirmar and disappears on the next edit
                // of either field.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }
        }
    )
}

/**
 * Switches between two states: the questionnaire while saved is false, and a list of next actions
 * once the caller reports a successful save.
 */
@Composable
fun PatientPostSessionScreen(
    appointment: TelehealthAppointment,
    saving: Boolean,
    onSubmit: (Int, Int, Int, Int, Int, Int, String) -> Unit,
    onLater: () -> Unit,
    onRegisterNow: () -> Unit,
    onGoals: () -> Unit,
    onNextSession: () -> Unit,
    onPayment: (() -> Unit)?,
    saved: Boolean,
    statusMessage: String? = null
) {
    // Zero means unanswered for every rating. Keying by appointment.id discards the answers when a
    // different appointment is passed in.
    var mood by remember(appointment.id) { mutableStateOf(0) }
    var anxiety by remember(appointment.id) { mutableStateOf(0) }
    var energy by remember(appointment.id) { mutableStateOf(0) }
    var tension by remember(appointment.id) { mutableStateOf(0) }
    var clarity by remember(appointment.id) { mutableStateOf(0) }
    var experience by remember(appointment.id) { mutableStateOf(0) }
    var comment by remember(appointment.id) { mutableStateOf("") }
    // Recomputed on each recomposition, so the submit button enables only after all six ratings
    // have been picked from 0 into 1..5.
    val completed = listOf(mood, anxiety, energy, tension, clarity).all { it in 1..5 } && experience in 1..5
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Surface(shape = RoundedCornerShape(24.dp), color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.52f), modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("Como você está após a sessão?", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                // The header shows the appointment's end time, not the current time.
                Text(SimpleDateFormat("dd/MM/yyyy • HH:mm", Locale("pt", "BR")).format(Date(appointment.endsAt)), color = MaterialTheme.colorScheme.onPrimaryContainer, style = MaterialTheme.typography.bodySmall)
                Text("Cinco respostas rápidas. Não há interpretação automática ou diagnóstico.", color = MaterialTheme.colorScheme.onPrimaryContainer, style = MaterialTheme.typography.bodySmall)
            }
        }
        // When saved is true the form is not drawn, but the remembered answers stay in memory and
        // return if saved goes back to false for the same appointment.
        if (saved) {
            Surface(shape = RoundedCornerShape(18.dp), color = Color(0xFFE8F5E9), modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Relato pós-sessão salvo com sucesso.", fontWeight = FontWeight.Bold)
                    Text("Você já pode retomar metas, informar os próximos passos ou seguir para a próxima sessão.", style = MaterialTheme.typography.bodySmall)
                }
            }
            Text("O que deseja fazer agora?", fontWeight = FontWeight.SemiBold)
            Button(onClick = onRegisterNow, modifier = Modifier.fillMaxWidth()) { Text("Registrar humor ou emoção") }
            OutlinedButton(onClick = onGoals, modifier = Modifier.fillMaxWidth()) { Text("Organizar Minhas Metas") }
            OutlinedButton(onClick = onNextSession, modifier = Modifier.fillMaxWidth()) { Text("Marcar próxima sessão") }
            // The Pagamentos button exists only when the caller supplies a payment callback.
            if (onPayment != null) OutlinedButton(onClick = onPayment, modifier = Modifier.fillMaxWidth()) { Text("Pagamentos") }
        } else {
            // Each indicator writes only its own variable, so the ratings are independent of one
            // another.
            FivePointIndicator("Humor", "Muito baixo", "Muito bom", mood) { mood = it }
            FivePointIndicator("Ansiedade", "Muito baixa", "Muito alta", anxiety) { anxiety = it }
            FivePointIndicator("Energia", "Muito baixa", "Muito alta", energy) { energy = it }
            FivePointIndicator("Tensão", "Muito baixa", "Muito alta", tension) { tension = it }
            FivePointIndicator("Clareza", "Muito confuso", "Muito claro", clarity) { clarity = it }
            HorizontalDivider()
            Text("Como foi sua experiência nesta sessão?", fontWeight = FontWeight.SemiBold)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Star rating: every star up to the chosen value is highlighted
                for (value in 1..5) {
                    // Highlights every star up to the chosen value. With experience 3, stars 1 to
                    // 3 are filled; with 0, none are.
                    OutlinedButton(onClick = { experience = value }, modifier = Modifier.weight(1f), colors = if (experience >= value) ButtonDefaults.outlinedButtonColors(containerColor = MaterialTheme.colorScheme.primaryContainer, contentColor = MaterialTheme.colorScheme.onPrimaryContainer) else ButtonDefaults.outlinedButtonColors(), contentPadding = PaddingValues(0.dp, 8.dp)) { Text("★") }
                }
            }
            // The comment is capped at 1000 characters as it is typed.
            OutlinedTextField(comment, { comment = it.take(1000) }, modifier = Modifier.fillMaxWidth(), minLines = 2, maxLines = 4, label = { Text("Comentário opcional") })
            // The comment is trimmed before submission. Disabling while saving keeps a second tap
            // from sending the same answers again before the caller's save finishes.
            Button(onClick = { onSubmit(mood, anxiety, energy, tension, clarity, experience, comment.trim()) }, modifier = Modifier.fillMaxWidth(), enabled = completed && !saving) { Text(if (saving) "Salvando..." else "Concluir registro") }
            // Only a statusMessage starting with this failure prefix is shown here; any other
            // message is ignored on this screen.
            if (statusMessage?.startsWith("Não foi possível") == true) {
                Text(statusMessage, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            // Disabled while saving so the user cannot leave mid-save.
            TextButton(
                onClick = onLater,
                enabled = !saving,
                modifier = Modifier.align(Alignment.CenterHorizontally)
            ) { Text("Preencher depois") }
        }
    }
}

/**
 * Draws five chips valued 1..5 and marks the one equal to value, so 0 marks none. Tapping the
 * selected chip again sends the same number and cannot clear the answer.
 */
@Composable
private fun FivePointIndicator(label: String, lowLabel: String, highLabel: String, value: Int, onSelect: (Int) -> Unit) {
    Surface(shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.42f), modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            Text(label, fontWeight = FontWeight.SemiBold)
            Row(horizontalArrangement = Arrangement.spacedBy(5.dp), modifier = Modifier.fillMaxWidth()) {
                repeat(5) { index -> FilterChip(selected = value == index + 1, onClick = { onSelect(index + 1) }, label = { Text((index + 1).toString()) }, modifier = Modifier.weight(1f)) }
            }
            // The low and high captions sit at the row's two ends, under chips 1 and 5.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) { Text(lowLabel, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant); Text(highLabel, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
    }
}
