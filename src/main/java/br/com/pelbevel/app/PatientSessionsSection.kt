/*
 * Lets a linked patient book, reschedule and cancel online sessions, and record feedback
 * afterwards. PatientSessionsSection refreshes the view model's appointments, requests and free
 * slots on entry and on each refresh. It loads the month agenda from PatientAgendaGateway whenever
 * the month, the link or those lists change. One selected slot is shared by the calendar's day
 * chips, the free-slot chips, the request button and every card's reschedule button.
 * PatientAppointmentCard chooses each session's actions from its status and the current time.
 */
package br.com.pelbevel.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The patient's online sessions: the psychologist's month agenda and free slots to request
 * a session, the waitlist and its offers, the patient's sessions with their actions, and the
 * post-session record.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun PatientSessionsSection(vm: ConsistenciaViewModel, user: LocalUser, onOpenTab: (AppTab) -> Unit) {
    val context = LocalContext.current
    // Bumped by the Atualizar button. It is a key of both effects, so each bump fetches the lists
    // and the agenda again.
    var reload by remember { mutableIntStateOf(0) }
    // The shown month, taken in the agenda's zone so it matches the dates the calendar uses.
    var month by remember { mutableStateOf(YearMonth.now(AgendaCalendar.zone)) }
    var selectedDay by remember { mutableStateOf<LocalDate?>(null) }
    var selectedSlot by remember { mutableStateOf<TelehealthSlot?>(null) }
    var agenda by remember { mutableStateOf<PatientAgendaSnapshot?>(null) }
    var agendaError by remember { mutableStateOf<String?>(null) }
    var note by remember { mutableStateOf("") }
    var preferences by remember { mutableStateOf("") }
    var postSession by remember { mutableStateOf<TelehealthAppointment?>(null) }
    // Read on every composition; becoming linked or unlinked restarts the agenda effect below.
    val linked = vm.currentSharing() != null
    // Refreshes the three lists in order on entry, on a user change and on each reload bump.
    LaunchedEffect(user.id, reload) {
        vm.refreshTelehealthAppointments()
        vm.refreshTelehealthRequests()
        vm.refreshAvailableTelehealthSlots()
    }
    // The month is read again whenever the lists change, so a request or a cancellation shows at once.
    LaunchedEffect(user.id, linked, month, reload, vm.telehealthRequests, vm.upcomingAppointments) {
        // Without a link nothing is loaded, and any earlier agenda stays in state even though it
        // is not shown.
        if (!linked) return@LaunchedEffect
        // A failure clears the agenda and shows the exception message; a success clears the error.
        runCatching { PatientAgendaGateway.load(context, month) }
            .onSuccess { agenda = it; agendaError = null }
            .onFailure { agenda = null; agendaError = it.message }
    }

    Text("Sessões online", style = MaterialTheme.typography.titleMedium)
    OutlinedButton(onClick = { reload++ }) { Text("Atualizar") }
    vm.telehealthStatus?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
    if (!linked) {
        Text("Vincule-se a um psicólogo no Perfil para agendar sessões online.")
    } else {
        Text("Agenda do psicólogo", fontWeight = FontWeight.SemiBold)
        // With no agenda yet there are no days, so the calendar shows no indicators and no blocks.
        val days = agenda?.days.orEmpty()
        // Days marked AVAILABLE get a Livre indicator, FULL days get Ocupado and other states get
        // none. BLOCKED days are passed separately as date strings. Changing the month clears the
        // chosen day, and picking a day moves to that day's month, which reloads the agenda.
        AgendaMonthCalendar(
            month = month,
            today = LocalDate.now(AgendaCalendar.zone),
            selectedDay = selectedDay,
            indicators = days.associate { day ->
                day.date to listOfNotNull(if (day.state == "AVAILABLE") "Livre" else if (day.state == "FULL") "Ocupado" else null)
            },
            blockedDates = days.filter { it.state == "BLOCKED" }.map { it.date.toString() }.toSet(),
            onMonth = { month = it; selectedDay = null },
            onDay = { day -> selectedDay = day; month = YearMonth.from(day) },
            legend = listOf("Livre" to AgendaConfirmedColor, "Ocupado" to AgendaBusyColor, "Bloqueio" to AgendaUnavailableColor),
        )
        agendaError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        selectedDay?.let { day ->
            val slots = days.firstOrNull { it.date == day }?.slots.orEmpty()
            Text("Horários de ${day.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))}")
            if (slots.none { it.status == "FREE" }) Text("Nenhum horário livre neste dia.")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                slots.forEach { entry ->
                    val free = entry.status == "FREE"
                    // Taken slots stay visible as disabled chips, so the day's whole timetable
                    // shows.
                    FilterChip(
                        selected = selectedSlot == entry.slot,
                        onClick = { selectedSlot = entry.slot },
                        enabled = free,
                        label = { Text(sessionDateTimeText(entry.slot.startsAt, "HH:mm") + if (free) "" else " • Ocupado") },
                    )
                }
            }
        }
        Text("Próximos horários livres", fontWeight = FontWeight.SemiBold)
        // Sorted by start time and capped at six chips. Picking one replaces any slot chosen in
        // the calendar, since both write the same state.
        val freeSlots = vm.availableTelehealthSlots.sortedWith(TelehealthSlotStartsAtComparator())
        if (freeSlots.isEmpty()) Text("Nenhum horário livre no momento.")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            freeSlots.take(6).forEach { slot ->
                FilterChip(
                    selected = selectedSlot == slot,
                    onClick = { selectedSlot = slot },
                    label = { Text(sessionDateTimeText(slot.startsAt, "EEE dd/MM • HH:mm")) },
                )
            }
        }
        selectedSlot?.let { Text("Horário escolhido: ${sessionDateTimeText(it.startsAt)}") }
        OutlinedTextField(note, { note = it }, Modifier.fillMaxWidth(), label = { Text("Observação (opcional)") })
        // Enabled only when a slot is chosen. Sends the slot's start and duration with the trimmed
        // note, and neither the slot nor the note is cleared afterwards.
        Button(enabled = selectedSlot != null, onClick = {
            selectedSlot?.let { vm.requestTelehealth(it.startsAt, it.durationMinutes, note.trim()) }
        }) { Text("Solicitar sessão") }
        // Every pending request, new or reschedule, gets its own cancel button.
        vm.telehealthRequests.filter { it.status == "PENDING" }.forEach { request ->
            val kind = if (request.type == "RESCHEDULE") "Reagendamento" else "Solicitação"
            Text("$kind aguardando resposta: ${sessionDateTimeText(request.requestedStartAt)}")
            OutlinedButton(onClick = { vm.cancelPendingTelehealthRequest(request.id) }) { Text("Cancelar solicitação") }
        }

        Text("Lista de espera", fontWeight = FontWeight.SemiBold)
        // Only the first waitlist entry that is WAITING or OFFERED counts here.
        val waitlist = vm.telehealthRequests.firstOrNull { it.type == "WAITLIST" && it.status in setOf("WAITING", "OFFERED") }
        when {
            // An offer takes precedence over waiting. Accepting and declining send the same
            // request id with true or false.
            waitlist?.status == "OFFERED" -> {
                Text("Horário oferecido: ${sessionDateTimeText(waitlist.requestedStartAt)}")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { vm.respondToTelehealthOffer(waitlist.id, true) }) { Text("Aceitar horário") }
                    OutlinedButton(onClick = { vm.respondToTelehealthOffer(waitlist.id, false) }) { Text("Recusar") }
                }
            }
            // While waiting with no offer yet, only a notice shows and there is no way to join
            // again.
            waitlist != null -> Text("Você está na lista de espera. Quando surgir um horário, ele aparecerá aqui.")
            else -> {
                // The patient is not on the list, so the trimmed preferences join it. The button
                // has no enabled check, so blank text is sent as well.
                OutlinedTextField(preferences, { preferences = it }, Modifier.fillMaxWidth(), label = { Text("Preferências de dias e horários") })
                OutlinedButton(onClick = { vm.joinTelehealthWaitlist(preferences.trim()) }) { Text("Entrar na lista de espera") }
            }
        }
    }

    // Shown whether or not the patient is linked, because it reads the view model's appointments
    // directly.
    Text("Minhas sessões", fontWeight = FontWeight.SemiBold)
    if (vm.upcomingAppointments.isEmpty()) Text("Nenhuma sessão agendada.")
    // Each card gets the shared slot and the trimmed note so that its reschedule button can reuse
    // them.
    vm.upcomingAppointments.forEach { appointment ->
        PatientAppointmentCard(vm, appointment, selectedSlot, note.trim()) { postSession = appointment }
    }

    // The dialog stays open while postSession is set, and every exit path clears it.
    postSession?.let { appointment ->
        var saving by remember(appointment.id) { mutableStateOf(false) }
        var saved by remember(appointment.id) { mutableStateOf(false) }
        val close = { postSession = null }
        // Full screen: the platform default width is turned off and the surface fills the window.
        Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Surface(Modifier.fillMaxSize()) {
                // Every exit closes the dialog. Register, goals and payment also switch tabs, and
                // payment opens the profile tab, which holds the finance section.
                PatientPostSessionScreen(
                    appointment = appointment,
                    saving = saving,
                    onSubmit = { mood, anxiety, energy, tension, clarity, experience, comment ->
                        saving = true
                        vm.submitPatientPostSessionFeedback(appointment.id, mood, anxiety, energy, tension, clarity, experience, comment) { ok ->
                            saving = false
                            // The result is stored, not acted on here, and the dialog stays open
                            // until the patient picks an exit.
                            saved = ok
                        }
                    },
                    onLater = close,
                    onRegisterNow = { close(); onOpenTab(AppTab.TODAY) },
                    onGoals = { close(); onOpenTab(AppTab.GOALS) },
                    onNextSession = close,
                    onPayment = { close(); onOpenTab(AppTab.PROFILE) },
                    saved = saved,
                    statusMessage = vm.telehealthStatus,
                )
            }
        }
    }
}

/** One of the patient's sessions with what the patient can do with it now. */
@Composable
private fun PatientAppointmentCard(
    vm: ConsistenciaViewModel,
    appointment: TelehealthAppointment,
    selectedSlot: TelehealthSlot?,
    note: String,
    onPostSession: () -> Unit,
) {
    // Read once per composition. Nothing here recomposes on a timer, so the status and the buttons
    // change only when the card recomposes for some other reason.
    val now = System.currentTimeMillis()
    // Null when no logistics are loaded for this session. The absence check below then treats the
    // message as not sent.
    val logistics = vm.sessionLogisticsByAppointmentId[appointment.id]
    var cancelling by remember(appointment.id) { mutableStateOf(false) }
    var reason by remember(appointment.id) { mutableStateOf("") }
    var absence by remember(appointment.id) { mutableStateOf("") }
    // Three states: null before any send, then the callback's true or false.
    var absenceSent by remember(appointment.id) { mutableStateOf<Boolean?>(null) }
    val status = AgendaCalendar.status(appointment, logistics, now)
    // Only scheduled or confirmed sessions can still be confirmed, rescheduled or cancelled.
    val open = appointment.status == "SCHEDULED" || appointment.status == "CONFIRMED"
    OutlinedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(sessionDateTimeText(appointment.startsAt), fontWeight = FontWeight.Bold)
            Text(status, color = agendaStatusColor(status))
            // The in-app room button appears only when entry is allowed now and the session has no
            // meeting URL.
            if (AgendaCalendar.canEnter(appointment, logistics, now) && appointment.meetingUrl.isBlank()) Button(onClick = { vm.openConsistencyRoom(appointment.id) }) { Text("Entrar na sala") }
            if (open && now < appointment.startsAt) {
                // Zero means the patient has not confirmed yet.
                if (appointment.patientConfirmedAt == 0L) {
                    Button(onClick = { vm.confirmTelehealthAttendance(appointment.id) }) { Text("Confirmar presença") }
                }
                // Needs a slot chosen above. Sends that slot's start and duration with the
                // section's note.
                OutlinedButton(enabled = selectedSlot != null, onClick = {
                    selectedSlot?.let { vm.requestTelehealthReschedule(appointment.id, it.startsAt, it.durationMinutes, note) }
                }) { Text("Pedir reagendamento") }
                if (selectedSlot == null) Text("Para reagendar, escolha um horário livre acima.", style = MaterialTheme.typography.bodySmall)
                // Cancelling takes two steps. The first tap shows the reason field, and the second
                // sends the trimmed reason and hides the field again.
                if (!cancelling) {
                    OutlinedButton(onClick = { cancelling = true }) { Text("Cancelar sessão") }
                } else {
                    OutlinedTextField(reason, { reason = it }, Modifier.fillMaxWidth(), label = { Text("Motivo do cancelamento") })
                    Button(onClick = { vm.cancelTelehealth(appointment.id, reason.trim()); cancelling = false }) { Text("Confirmar cancelamento") }
                }
            }
            if (appointment.status == "NO_SHOW") {
                // Counts as sent after a successful send here or when the logistics record a time,
                // so the form stays hidden after a reload.
                if (absenceSent == true || (logistics?.absenceMessageAt ?: 0L) > 0L) {
                    Text("Justificativa enviada ao psicólogo.")
                } else {
                    OutlinedTextField(absence, { absence = it }, Modifier.fillMaxWidth(), label = { Text("Justificativa da ausência") })
                    // The callback's result sets absenceSent. A false result keeps the form and
                    // shows the error below.
                    Button(onClick = { vm.sendAbsenceMessage(appointment.id, absence.trim()) { absenceSent = it } }) { Text("Enviar justificativa") }
                    if (absenceSent == false) Text("Não foi possível enviar a justificativa.", color = MaterialTheme.colorScheme.error)
                }
            }
            // Ended means completed, or still open with its end time passed. For example, a
            // scheduled session that ended an hour ago counts as ended.
            val ended = appointment.status == "COMPLETED" || (open && appointment.endsAt < now)
            // The button disappears once feedback is stored on the appointment.
            if (ended && appointment.patientPostSessionFeedback == null) {
                Button(onClick = onPostSession) { Text("Registrar pós-sessão") }
            }
        }
    }
}

/** A time in the agenda's zone, as the calendar shows it. */
internal fun sessionDateTimeText(millis: Long, pattern: String = "dd/MM/yyyy • HH:mm"): String =
    Instant.ofEpochMilli(millis).atZone(AgendaCalendar.zone).format(DateTimeFormatter.ofPattern(pattern, Locale.forLanguageTag("pt-BR")))
