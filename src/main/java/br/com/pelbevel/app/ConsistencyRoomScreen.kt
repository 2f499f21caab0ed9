package br.com.pelbevel.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import io.livekit.android.LiveKit
import io.livekit.android.compose.state.rememberLocalMedia
import io.livekit.android.compose.state.rememberTracks
import io.livekit.android.compose.types.TrackReference
import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
import kotlinx.coroutines.launch

/**
 * Sala Consistência for the session in vm.activeConsistencyRoomAppointmentId: asks the backend for
 * the room's credentials, joins it and shows one box per participant with its microphone and camera.
 * The psychologist also ends the session here and consults the clinical assistant.
 */
@Composable
internal fun ConsistencyRoomScreen(vm: ConsistenciaViewModel, user: LocalUser) {
    val appointmentId = vm.activeConsistencyRoomAppointmentId ?: return
    val appointment = vm.upcomingAppointments.firstOrNull { it.id == appointmentId }
    val context = LocalContext.current
    var room by remember(appointmentId) { mutableStateOf<Room?>(null) }
    var joinNotice by remember(appointmentId) { mutableStateOf<String?>(null) }
    LaunchedEffect(appointmentId) {
        vm.checkConsistencyRoomStatus()
        if (appointment == null) vm.refreshTelehealthAppointments()
        when (val access = LiveKitRoomService.requestCredentials(context.applicationContext, appointmentId)) {
            is LiveKitAccessResult.Ready -> runCatching {
                LiveKit.create(context.applicationContext).apply {
                    connect(access.credentials.serverUrl, access.credentials.participantToken)
                }
            }
                .onSuccess { room = it }
                .onFailure { joinNotice = "Não foi possível entrar na sala. Tente novamente." }
            is LiveKitAccessResult.Unavailable -> joinNotice = access.message
        }
    }
    // Leaving the screen, by any path, leaves the room.
    val joinedRoom = room
    DisposableEffect(joinedRoom) { onDispose { joinedRoom?.let(SalaDisconnectController::disconnect) } }
    BackHandler(onBack = vm::closeConsistencyRoom)
    TabColumn("Sala Consistência") {
        vm.consistencyRoomStatus?.let { Text("Sala: $it") }
        joinNotice?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        val joined = room
        if (joined == null) {
            if (joinNotice == null) Text("Entrando na sala…")
        } else {
            val counterpart = vm.currentSharing()?.professionalDisplayName?.ifBlank { null } ?: "Psicólogo(a)"
            // An ended session, by either side, refreshes its card and leaves the room.
            val onSessionEnded = {
                vm.finalizeEndedSessionVisualState(appointmentId)
                vm.closeConsistencyRoom()
            }
            RoomParticipants(joined, user, appointment, counterpart, onClosedByServer = onSessionEnded)
            if (user.role == UserRole.PSYCHOLOGIST && appointment != null) {
                SessionEndControls(appointment, joined, onSessionEnded)
                ClinicalAssistantSection(appointment.id)
            }
        }
        OutlinedButton(onClick = vm::closeConsistencyRoom, modifier = Modifier.fillMaxWidth()) { Text("Sair da sala") }
    }
}

@Composable
private fun RoomParticipants(
    room: Room,
    user: LocalUser,
    appointment: TelehealthAppointment?,
    psychologistName: String,
    onClosedByServer: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val media = rememberLocalMedia(room)
    val tracks = rememberTracks(passedRoom = room)
    // The server closes the room for everyone when the session ends: this side leaves it too.
    if (room.state == Room.State.DISCONNECTED) LaunchedEffect(room) { onClosedByServer() }
    val resolved = SalaParticipantResolver.resolve(tracks, room)
    val micEnabled = remember(room) { mutableStateOf(room.localParticipant.isMicrophoneEnabled()) }
    val cameraEnabled = remember(room) { mutableStateOf(room.localParticipant.isCameraEnabled()) }
    val controlNotice = remember(room) { mutableStateOf<String?>(null) }
    resolved.local?.let { ParticipantBox("Você (${user.name})", it, tracks) }
    resolved.remote?.let { remote ->
        val name = if (remote.participant.identity == appointment?.patientId) appointment.patientName.ifBlank { "Paciente" } else psychologistName
        ParticipantBox(name, remote, tracks)
    } ?: Text("Aguardando o outro participante entrar.")
    controlNotice.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    Button(
        onClick = { controlNotice.value = null; scope.launch { microphoneToggle(media, micEnabled, controlNotice) } },
        modifier = Modifier.fillMaxWidth(),
    ) { Text(if (micEnabled.value) "Desligar microfone" else "Ligar microfone") }
    Button(
        onClick = { controlNotice.value = null; scope.launch { toggleCamera(media, cameraEnabled, controlNotice) } },
        modifier = Modifier.fillMaxWidth(),
    ) { Text(if (cameraEnabled.value) "Desligar câmera" else "Ligar câmera") }
    OutlinedButton(
        onClick = {
            controlNotice.value = SalaCameraController.switch(media).fold({ null }, { "Não foi possível alternar a câmera." })
        },
        modifier = Modifier.fillMaxWidth(),
    ) { Text("Alternar câmera") }
}

/** A placeholder for the participant's video: its name and whether its microphone and camera are on. */
@Composable
private fun ParticipantBox(name: String, track: TrackReference, tracks: List<TrackReference>) {
    val own = tracks.filter { it.participant == track.participant && it.enabled }.map { it.source }
    Box(
        Modifier.fillMaxWidth().height(120.dp)
            .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(16.dp)),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(name, style = MaterialTheme.typography.titleMedium)
            Text(if (Track.Source.MICROPHONE in own) "Microfone ligado" else "Microfone desligado")
            Text(if (Track.Source.CAMERA in own) "Câmera ligada" else "Câmera desligada")
        }
    }
}

@Composable
private fun SessionEndControls(appointment: TelehealthAppointment, room: Room, onSessionEnded: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isEndingTreatment = remember { mutableStateOf(false) }
    val showEndTreatmentDialog = remember { mutableStateOf(false) }
    val endTreatmentError = remember { mutableStateOf<String?>(null) }
    val sessionLogistics = remember { mutableStateOf<SessionLogisticsState?>(null) }
    val confirmAbsenceEnd = remember { mutableStateOf(false) }
    val isEndingAbsence = remember { mutableStateOf(false) }
    LaunchedEffect(appointment.id) { sessionLogisticsLoad(context, appointment, sessionLogistics) }
    sessionLogistics.value?.let { logistics ->
        Text(if (logistics.patientOnline) "Paciente na sala." else "Paciente ainda não entrou na sala.")
        if (logistics.lateMinutes > 0) Text("Atraso: ${logistics.lateMinutes} min • tolerância de ${logistics.toleranceMinutes} min")
        if (logistics.effectiveStatus == "LATE_EXCEEDED") {
            OutlinedButton(onClick = { confirmAbsenceEnd.value = true }, modifier = Modifier.fillMaxWidth()) { Text("Encerrar por ausência") }
        }
    }
    Button(onClick = { endTreatmentError.value = null; showEndTreatmentDialog.value = true }, modifier = Modifier.fillMaxWidth()) {
        Text("Encerrar atendimento")
    }
    if (showEndTreatmentDialog.value) {
        AlertDialog(
            onDismissRequest = { showEndTreatmentDialog.value = false },
            title = { Text("Encerrar atendimento") },
            text = { Text(endTreatmentError.value ?: "A sala será fechada para você e para o paciente.") },
            confirmButton = {
                Button(enabled = !isEndingTreatment.value, onClick = {
                    isEndingTreatment.value = true
                    scope.launch {
                        sessionEndTreatment(
                            context, appointment, room,
                            onTreatmentEnded = onSessionEnded,
                            isEndingTreatment, showEndTreatmentDialog, endTreatmentError,
                        )
                    }
                }) { Text("Encerrar") }
            },
            dismissButton = { TextButton(onClick = { showEndTreatmentDialog.value = false }) { Text("Cancelar") } },
        )
    }
    if (confirmAbsenceEnd.value) {
        AlertDialog(
            onDismissRequest = { confirmAbsenceEnd.value = false },
            title = { Text("Encerrar por ausência") },
            text = { Text("O paciente não entrou dentro da tolerância. A sessão será registrada como ausência.") },
            confirmButton = {
                Button(enabled = !isEndingAbsence.value, onClick = {
                    isEndingAbsence.value = true
                    scope.launch { sessionAbsenceEnd(context, appointment, { onSessionEnded() }, confirmAbsenceEnd, isEndingAbsence) }
                }) { Text("Encerrar sessão") }
            },
            dismissButton = { TextButton(onClick = { confirmAbsenceEnd.value = false }) { Text("Cancelar") } },
        )
    }
}

/** Assistente Clínico Beta: a term and an approach; the answer can be saved with this session. */
@Composable
private fun ClinicalAssistantSection(appointmentId: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var approach by remember { mutableStateOf(TherapeuticApproach.CBT) }
    val question = remember { mutableStateOf("") }
    val response = remember { mutableStateOf<ClinicalAssistantResponse?>(null) }
    val showDeepAnalysis = remember { mutableStateOf(false) }
    val statusMessage = remember { mutableStateOf<String?>(null) }
    val isQuerying = remember { mutableStateOf(false) }
    Text("Assistente Clínico Beta", style = MaterialTheme.typography.titleMedium)
    OutlinedTextField(question.value, { question.value = it }, Modifier.fillMaxWidth(), label = { Text("Termo") })
    TherapeuticApproach.entries.chunked(3).forEach { row ->
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            row.forEach { item -> FilterChip(approach == item, { approach = item }, label = { Text(item.label) }) }
        }
    }
    Button(enabled = !isQuerying.value, modifier = Modifier.fillMaxWidth(), onClick = {
        isQuerying.value = true
        statusMessage.value = null
        scope.launch { clinicalAssistantQuery(context, approach, question, response, showDeepAnalysis, statusMessage, isQuerying) }
    }) { Text("Consultar") }
    statusMessage.value?.let { Text(it) }
    response.value?.let { answer ->
        ClinicalAnswer(answer, showDeepAnalysis)
        OutlinedButton(modifier = Modifier.fillMaxWidth(), onClick = {
            ClinicalAssistantNoteStore.save(context, appointmentId, question.value.trim(), approach.label, answer)
            statusMessage.value = "Consulta salva nesta sessão."
        }) { Text("Salvar na sessão") }
    }
}

@Composable
private fun ClinicalAnswer(answer: ClinicalAssistantResponse, showDeepAnalysis: MutableState<Boolean>) {
    Text("Sugestão: ${answer.suggestion}")
    Text("Pergunta possível: ${answer.possibleQuestion}")
    Text("Direção clínica: ${answer.clinicalDirection}")
    TextButton(onClick = { showDeepAnalysis.value = !showDeepAnalysis.value }) {
        Text(if (showDeepAnalysis.value) "Ocultar análise" else "Ver análise completa")
    }
    if (showDeepAnalysis.value) {
        if (answer.concept.isNotBlank()) Text("Conceito: ${answer.concept}")
        listOf(
            "Características relacionadas" to answer.relatedCharacteristics,
            "Perguntas possíveis" to answer.possibleQuestions,
            "Técnicas relacionadas" to answer.relatedTechniques,
            "Pontos de acompanhamento" to answer.followUpPoints,
            "Classificações" to answer.classifications,
            "Referências futuras" to answer.futureReferences,
        ).filter { it.second.isNotEmpty() }.forEach { (title, items) ->
            Text("$title: ${items.joinToString("; ")}")
        }
    }
}
