/*
 * Holds the whole signed-in experience of the app as Compose-observable state in one Android view
 * model, and routes each action either to local repositories or to cloud and backend gateways.
 * Whether a cloud repository exists decides how login and registration go; the resulting
 * cloudSession flag then decides the path of nearly every later action. Most network actions
 * follow one pattern: set a status text, launch on viewModelScope, call a gateway, compare the
 * current user id with the id captured before the call, then trigger other refresh methods. Agenda
 * and professional-panel loads carry generation counters so that older results are dropped, and
 * agenda mutations are serialized per key through agendaMutation. Logout resets the state through
 * clearSessionState, and patient records are written to the per-user local cache before any cloud
 * sync.
 */
package br.com.pelbevel.app

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.auth.FirebaseAuthWeakPasswordException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * Extends AndroidViewModel so that getApplication() supplies a Context to the stateless gateways
 * on every call. Nearly every public property is Compose state with a private setter, so the UI
 * reads it and recomposes while only these methods change it.
 */
class ConsistenciaViewModel(application: Application) : AndroidViewModel(application) {
    private val authRepository = LocalAuthRepository(application.applicationContext)
    private val sharingRepository = LocalSharingRepository(application.applicationContext)
    /**
     * Null when no cloud backend can be built; register and login then use authRepository alone,
     * and cloudAvailable reports this to the UI.
     */
    private val cloudRepository = FirebaseCloudRepository.createOrNull(application.applicationContext)
    /**
     * The per-user local store for check-ins and goals. openLocalCache replaces it and
     * clearSessionState sets it to null; every write goes through ?. and is silently skipped while
     * it is null.
     */
    private var dataRepository: LocalDataRepository? = null

    /**
     * Null while signed out. Most coroutines capture this user's id before a suspending call and
     * compare it afterwards, so results that arrive after a logout or an account switch are not
     * applied to the new user.
     */
    var currentUser by mutableStateOf<LocalUser?>(null)
        private set
    var adminMode by mutableStateOf(false)
        private set

    var checkIns by mutableStateOf<List<CheckIn>>(emptyList())
        private set

    var goals by mutableStateOf<List<Goal>>(emptyList())
        private set

    /**
     * Unlike most state here, the setter is public, so the UI can also replace the conversation
     * directly.
     */
    var chatMessages by mutableStateOf<List<ChatMessage>>(emptyList())

    var isChatProcessing by mutableStateOf(false)

    var preparedSessionSummary by mutableStateOf<String?>(null)
        private set

    var isSessionSummaryProcessing by mutableStateOf(false)
        private set

    var onboardingDone by mutableStateOf(false)
        private set

    var isAiProcessing by mutableStateOf(false)
        private set

    /**
     * Only ever incremented, never read here: a change counter that tells observers to re-read
     * sharing data and linked patients after links, revocations or panel loads.
     */
    var sharingRevision by mutableStateOf(0)
        private set

    var authBusy by mutableStateOf(false)
        private set

    var authError by mutableStateOf<String?>(null)
        private set

    var cloudNotice by mutableStateOf<String?>(null)
        private set

    // Status da sincronização do check-in.
    var checkInSyncStatus by mutableStateOf<String?>(null)
        private set
    /**
     * Set to true when a cloud save of a check-in fails; addCheckIn and retryRecentCheckInSync
     * clear it before they try again.
     */
    var checkInSyncFailed by mutableStateOf(false)
        private set

    var cloudSharing by mutableStateOf<SharingAuthorization?>(null)
        private set

    var cloudLinkedPatients by mutableStateOf<List<ClinicianPatientView>>(emptyList())
        private set

    var professionalPanelLoading by mutableStateOf(false)
        private set

    var professionalPanelError by mutableStateOf<String?>(null)
        private set

    var sharingStatus by mutableStateOf<String?>(null)
        private set

    var adminApplications by mutableStateOf<List<ProfessionalApplication>>(emptyList())
        private set

    var adminStatus by mutableStateOf<String?>(null)
        private set

    var adminAudit by mutableStateOf<List<AuditEvent>>(emptyList())
        private set

    var adminAiUsage by mutableStateOf<AiUsageToday?>(null)
        private set

    var accountStatus by mutableStateOf<String?>(null)
        private set

    var upcomingAppointments by mutableStateOf<List<TelehealthAppointment>>(emptyList())
        private set

    var telehealthRequests by mutableStateOf<List<TelehealthRequest>>(emptyList())
        private set

    var professionalAvailability by mutableStateOf<ProfessionalAvailability?>(null)
        private set

    var availableTelehealthSlots by mutableStateOf<List<TelehealthSlot>>(emptyList())
        private set

    var telehealthStatus by mutableStateOf<String?>(null)
        private set

    var consistencyRoomStatus by mutableStateOf<String?>(null)
        private set

    var consistencyRoomStatusBusy by mutableStateOf(false)
        private set

    /**
     * Starts from the preference stored on the device, so the toggle is correct before any cloud
     * data arrives.
     */
    var agendaNotificationsEnabled by mutableStateOf(
        NotificationGateway.agendaNotificationsEnabled(application.applicationContext),
    )
        private set

    var agendaNotificationStatus by mutableStateOf<String?>(null)
        private set

    var serviceConnectionStatus by mutableStateOf<String?>(null)
        private set

    var serviceConnectionBusy by mutableStateOf(false)
        private set

    /**
     * The appointment whose consistency room is open; null means no room is open.
     */
    var activeConsistencyRoomAppointmentId by mutableStateOf<String?>(null)
        private set

    /**
     * A plain map, not Compose state, so changes to it do not recompose anything. It is filled by
     * refreshCloudUserData and linkProfessional, read by professionalProfile in cloud sessions and
     * cleared on logout.
     */
    private val cloudProfessionalProfiles: MutableMap<String, LocalUser> = mutableMapOf()

    /**
     * Logistics keyed by appointment id. Loads merge into it with map plus, so an entry with the
     * same key is replaced and other entries stay until logout or finalizeEndedSessionVisualState
     * removes them.
     */
    var sessionLogisticsByAppointmentId by mutableStateOf<Map<String, SessionLogisticsState>>(emptyMap())
        private set

    /**
     * Holds 20 until a psychologist's saved value is loaded by refreshSessionLogistics or saved
     * through saveLateToleranceMinutes.
     */
    var lateToleranceMinutes by mutableStateOf(20)
        private set

    var sessionLogisticsStatus by mutableStateOf<String?>(null)
        private set

    /**
     * These three flags stop overlapping refreshes. Each is set before its coroutine starts and
     * cleared in a finally block, so an early return or a thrown error still releases it; a call
     * made while a refresh runs is ignored, not queued.
     */
    private var logisticsRefreshing = false
    private var appointmentsRefreshing = false
    private var requestsRefreshing = false

    // Bumped on every panel load or change so that stale results are dropped.
    private var professionalPanelGeneration = 0
    /**
     * The month range the agenda screen is showing. refreshVisibleAgendaMonth reloads it after a
     * mutation; it is null after releaseAgendaRange or logout.
     */
    private var agendaRange: Pair<Long, Long>? = null
    /**
     * Incremented by every loadAgendaMonth call, by releaseAgendaRange and by clearSessionState; a
     * load whose captured value no longer matches discards its result.
     */
    private var agendaGeneration = 0

    /**
     * True only after a cloud login, registration or restored session; it chooses between the
     * cloud and the local branch in most methods below.
     */
    private var cloudSession = false

    /**
     * The cloud flag is set before restoreCloudSession runs, because the restore is asynchronous
     * and currentUser stays null until it finishes; the local branch instead loads the user, data
     * and onboarding flag synchronously.
     */
    init {
        // Restaura a sessão na nuvem se houver; senão, abre o usuário local.
        if (cloudRepository?.hasSession() == true) {
            cloudSession = true
            viewModelScope.launch { restoreCloudSession() }
        } else {
            currentUser = authRepository.currentUser()
            currentUser?.let { user ->
                openLocalUserData(user.id)
                // On this path the stored onboarding flag is read for every role, while login and
                // register treat non-patients as done.
                onboardingDone = OnboardingStore.isDone(getApplication(), user.id)
            }
        }
    }

    var agendaSnapshot by mutableStateOf<AgendaMonthSnapshot?>(null)
        private set

    var agendaLoading by mutableStateOf(false)
        private set

    var agendaLoadError by mutableStateOf<String?>(null)
        private set

    /**
     * Keys of the agenda mutations in flight, such as "appointment:" or "request:" followed by an
     * id. agendaMutation ignores a second call with a key that is already present.
     */
    var agendaBusyKeys by mutableStateOf<Set<String>>(emptySet())
        private set

    /**
     * Month snapshots keyed by their range start. loadAgendaMonth trims the map to the three most
     * recently loaded months, and refreshSessionLogistics replaces the entry of the visible month
     * when its logistics change.
     */
    private var agendaCachedMonths: Map<Long, AgendaMonthSnapshot> = emptyMap()

    val cloudAvailable get() = cloudRepository != null
    val isCloudSession get() = cloudSession

    /**
     * A blank id stores null and so closes the room. Telemetry is recorded only for a room that
     * actually opens during a cloud session.
     */
    fun openConsistencyRoom(appointmentId: String) {
        activeConsistencyRoomAppointmentId = appointmentId.takeIf { it.isNotBlank() }
        if (activeConsistencyRoomAppointmentId != null && cloudSession) {
            ProductTelemetry.record(getApplication(), "consistency_room_opened")
        }
    }

    fun closeConsistencyRoom() {
        activeConsistencyRoomAppointmentId = null
    }

    /**
     * Merges logistics for an optional time window into the shared map. It returns at once for
     * local sessions, when no agenda URL is configured, or while another logistics refresh runs;
     * results are dropped if the user changed during the call.
     */
    fun refreshSessionLogistics(from: Long? = null, to: Long? = null) {
        if (!cloudSession ||
            BuildConfig.CONSISTENCIA_AGENDA_URL.isBlank() ||
            logisticsRefreshing
        ) return

        logisticsRefreshing = true
        val operationUserId = currentUser?.id
        viewModelScope.launch {
            try {
                val loaded = SessionLogisticsGateway.list(getApplication(), from, to)
                // A null result skips the merge, but the tolerance step below still runs for the
                // same user.
                if (loaded != null && currentUser?.id == operationUserId) {
                    sessionLogisticsByAppointmentId = sessionLogisticsByAppointmentId + loaded
                    // The visible snapshot is updated only when the call names exactly its range.
                    // With snapshot from=A and to=B, a call with (A, B) replaces its logistics and
                    // its cache entry; a call with no arguments has from null and changes only the
                    // shared map.
                    if (from != null &&
                        agendaSnapshot?.from == from &&
                        agendaSnapshot?.to == to
                    ) {
                        agendaSnapshot = agendaSnapshot?.copy(logistics = loaded)
                        agendaSnapshot?.let {
                            agendaCachedMonths = agendaCachedMonths + (it.from to it)
                        }
                    }
                }
                // Returning here ends the coroutine, and the finally block still clears
                // logisticsRefreshing.
                if (currentUser?.id != operationUserId) return@launch
                if (currentUser?.role == UserRole.PSYCHOLOGIST) {
                    SessionLogisticsGateway.loadLateToleranceMinutes(getApplication())
                        ?.let { lateToleranceMinutes = it }
                }
            } finally {
                logisticsRefreshing = false
            }
        }
    }

    /**
     * The entry is removed before the refreshes because either refresh may return at once under
     * its own guard, and the ended session must stop showing its logistics regardless.
     */
    fun finalizeEndedSessionVisualState(appointmentId: String) {
        if (appointmentId.isBlank()) return
        sessionLogisticsByAppointmentId = sessionLogisticsByAppointmentId - appointmentId
        refreshTelehealthAppointments()
        refreshSessionLogistics()
    }

    fun saveLateToleranceMinutes(minutes: Int, onResult: (Boolean) -> Unit = {}) {
        // Accepts 0 to 120 inclusive. A value of 121 reports false through onResult at once,
        // without touching the status text or calling the server.
        if (minutes !in 0..120) {
            onResult(false)
            return
        }
        sessionLogisticsStatus = "Salvando tolerância..."
        viewModelScope.launch {
            val ok = SessionLogisticsGateway.saveLateToleranceMinutes(getApplication(), minutes)
            if (ok) {
                lateToleranceMinutes = minutes
                sessionLogisticsStatus = "Tolerância de atraso salva."
                // Logistics are reloaded after a successful save because their data may depend on
                // the tolerance value.
                refreshSessionLogistics()
            } else {
                sessionLogisticsStatus = "Não foi possível salvar a tolerância."
            }
            onResult(ok)
        }
    }

    /**
     * Uses the same "appointment:" key as cancelTelehealth, rescheduleTelehealth and
     * recordTelehealthOutcome, so only one of these runs per appointment at a time. When the key
     * is busy the status text still changes, but the block never runs and onResult is not called.
     */
    fun endSessionByAbsence(appointmentId: String, onResult: (Boolean) -> Unit = {}) {
        sessionLogisticsStatus = "Encerrando sessão por ausência..."
        agendaMutation("appointment:$appointmentId") {
            // The id is captured again inside the block; if the user changes during the gateway
            // call, neither the status text nor onResult is touched.
            val operationUserId = currentUser?.id
            val ok = SessionLogisticsGateway.endByAbsence(getApplication(), appointmentId)
            if (currentUser?.id != operationUserId) return@agendaMutation
            sessionLogisticsStatus = if (ok) {
                "Sessão encerrada por ausência."
            } else {
                "Não foi possível encerrar a sessão."
            }
            if (ok) {
                refreshTelehealthAppointments()
                refreshSessionLogistics()
                // Psychologists also reload their panel, since ending a session can change what it
                // shows for a patient.
                if (currentUser?.role == UserRole.PSYCHOLOGIST) refreshProfessionalPanel()
            }
            onResult(ok)
        }
    }

    fun sendAbsenceMessage(
        appointmentId: String,
        message: String,
        onResult: (Boolean) -> Unit
    ) {
        // Unlike the agenda mutations, this call has no busy key and no user check; onResult
        // always receives the gateway's result.
        viewModelScope.launch {
            val sent = SessionLogisticsGateway.sendAbsenceMessage(
                getApplication(),
                appointmentId,
                message
            )
            if (sent) {
                refreshTelehealthAppointments()
                refreshSessionLogistics()
            }
            onResult(sent)
        }
    }

    fun reviewAbsenceMessage(
        appointmentId: String,
        onResult: (Boolean) -> Unit = {}
    ) {
        viewModelScope.launch {
            val reviewed = SessionLogisticsGateway.reviewAbsenceMessage(
                getApplication(),
                appointmentId
            )
            // Only logistics are reloaded after a review; appointments are left unchanged.
            if (reviewed) refreshSessionLogistics()
            onResult(reviewed)
        }
    }

    fun checkConsistencyRoomStatus() {
        // The busy flag stops a second check from starting while one runs; it is cleared only
        // after the result has been mapped to text.
        if (consistencyRoomStatusBusy) return
        consistencyRoomStatusBusy = true
        consistencyRoomStatus = "Verificando a sala…"
        viewModelScope.launch {
            // Ready and NotConfigured get fixed texts, while Unavailable shows the message that
            // the status itself carries.
            consistencyRoomStatus = when (val status = LiveKitRoomService.checkStatus(getApplication())) {
                LiveKitServiceStatus.Ready -> "Pronta para sessões confirmadas."
                LiveKitServiceStatus.NotConfigured -> "A sala está indisponível no momento."
                is LiveKitServiceStatus.Unavailable -> status.message
            }
            consistencyRoomStatusBusy = false
        }
    }

    fun clearAuthError() {
        authError = null
    }

    /**
     * Loads a month's appointments, requests and logistics in parallel and merges them into the
     * shared lists. The generation is incremented before the availability check, so even a call
     * that stops at that check invalidates any earlier load still in flight.
     */
    internal suspend fun loadAgendaMonth(from: Long, to: Long) {
        val user = currentUser ?: return
        val userId = user.id
        agendaRange = from to to
        val generation = ++agendaGeneration
        if (!cloudSession || BuildConfig.CONSISTENCIA_AGENDA_URL.isBlank()) {
            agendaLoadError = "A agenda online não está disponível nesta conta."
            return
        }

        agendaLoading = true
        agendaLoadError = null
        // When switching months, the cached snapshot for the new start is shown at once; if there
        // is none, the snapshot becomes null until the load finishes.
        if (agendaSnapshot?.from != from || agendaSnapshot?.to != to) agendaSnapshot = agendaCachedMonths[from]
        try {
            // coroutineScope waits for all three loads. If one of them throws, the others are
            // cancelled and the exception leaves this method, with agendaLoading still cleared in
            // the finally block.
            val (appointments, requests, logistics) = coroutineScope {
                val appointmentsDeferred = async { loadAgendaMonthAppointments(from, to) }
                val requestsDeferred = async { loadAgendaMonthRequests(from, to) }
                val logisticsDeferred = async { loadAgendaMonthLogistics(from, to) }
                Triple(
                    appointmentsDeferred.await(),
                    requestsDeferred.await(),
                    logisticsDeferred.await(),
                )
            }
            // Drop results superseded by a newer load or a user switch.
            if (generation != agendaGeneration || currentUser?.id != userId) return
            // A null from any of the three loads counts as failure; the snapshot shown is then the
            // cached one, or null.
            if (appointments == null || requests == null || logistics == null) {
                agendaLoadError = "Não foi possível atualizar este mês. Verifique a conexão e a versão do servidor."
                return
            }
            // Removing from before adding it back moves a reloaded month to the end of the map's
            // insertion order. With Jan, Feb and Mar cached, reloading Jan gives Feb, Mar, Jan,
            // and then loading Apr drops Feb.
            agendaSnapshot = AgendaMonthSnapshot(from, to, appointments, requests, logistics)
            // Keep only the three most recently loaded months.
            agendaCachedMonths = (agendaCachedMonths - from + (from to agendaSnapshot!!)).toList().takeLast(3).toMap()
            // Entries whose start lies in [from, to) are replaced by the loaded ones and entries
            // outside the month are kept. distinctBy keeps the first occurrence, so a kept
            // out-of-month entry wins over a loaded entry with the same id.
            telehealthRequests = (telehealthRequests.filterNot { it.requestedStartAt in from until to } + requests)
                .distinctBy { it.id }
                .sortedWith(ConsistenciaViewModelLoadAgendaMonthRequestsComparator())
            upcomingAppointments = (upcomingAppointments.filterNot { it.startsAt in from until to } + appointments)
                .distinctBy { it.id }
                .sortedWith(ConsistenciaViewModelLoadAgendaMonthComparator())
            // Logistics are merged, not replaced, so entries for other months stay in the map.
            sessionLogisticsByAppointmentId = sessionLogisticsByAppointmentId + logistics
            agendaLoadError = null
        } finally {
            // Only the newest load clears the loading flag; releaseAgendaRange and
            // clearSessionState clear it themselves when they invalidate a load.
            if (generation == agendaGeneration) agendaLoading = false
        }
    }

    /**
     * Invalidates any load in flight and stops refreshVisibleAgendaMonth from reloading anything
     * until a new month is loaded.
     */
    fun releaseAgendaRange() {
        agendaRange = null
        agendaGeneration += 1
        agendaLoading = false
    }

    private fun refreshVisibleAgendaMonth() {
        val range = agendaRange ?: return
        viewModelScope.launch { loadAgendaMonth(range.first, range.second) }
    }

    /**
     * Runs a change to the agenda at most once per key at a time. On success it reloads the
     * visible month for the same user; any Exception becomes a generic agendaLoadError. The key is
     * removed only for the same user, because after a user switch clearSessionState has already
     * emptied the set.
     */
    private fun agendaMutation(
        key: String,
        block: suspend () -> Unit,
    ) {
        if (key in agendaBusyKeys) return
        val userId = currentUser?.id
        agendaBusyKeys = agendaBusyKeys + key
        viewModelScope.launch {
            try {
                block()
                if (currentUser?.id == userId) refreshVisibleAgendaMonth()
            } catch (e: Exception) {
                if (currentUser?.id == userId) {
                    agendaLoadError = "Não foi possível concluir esta alteração. Tente novamente."
                }
            } finally { if (currentUser?.id == userId) agendaBusyKeys = agendaBusyKeys - key }
        }
    }

    fun refreshTelehealthAppointments() {
        // Like the other refreshes, this returns at once when there is no cloud session or no
        // agenda URL, or while an earlier call is still running.
        if (!cloudSession || BuildConfig.CONSISTENCIA_AGENDA_URL.isBlank() || appointmentsRefreshing) return
        appointmentsRefreshing = true
        val ownerId = currentUser?.id
        viewModelScope.launch {
            try {
                // A null result from the gateway leaves the current list unchanged.
                val loaded = BackendTelehealthGateway.list(getApplication()) ?: return@launch
                // Drop the result if another user signed in meanwhile.
                if (currentUser?.id != ownerId) return@launch
                // Keep the month's appointments the server did not return.
                val localOnly = agendaSnapshot?.appointments.orEmpty().filter { local ->
                    loaded.none { synced -> synced.id == local.id }
                }
                // Local-only entries are merged with the server list and the whole list is ordered
                // by start time.
                upcomingAppointments = (loaded + localOnly).sortedWith(ConsistenciaViewModelRefreshTelehealthAppointmentsComparator())
                // Reminders are scheduled from the server list only, not from the local-only
                // entries merged above. The logistics refresh that follows skips itself under its
                // own guard when one is already running.
                AppointmentReminderScheduler.sync(getApplication(), loaded)
                refreshSessionLogistics()
            } finally {
                appointmentsRefreshing = false
            }
        }
    }

    /**
     * Unlike loadAgendaMonth, this replaces the whole request list with the server's answer
     * instead of merging one month.
     */
    fun refreshTelehealthRequests() {
        if (!cloudSession || BuildConfig.CONSISTENCIA_AGENDA_URL.isBlank() || requestsRefreshing) return
        requestsRefreshing = true
        val ownerId = currentUser?.id
        viewModelScope.launch {
            try {
                val loaded = BackendTelehealthGateway.listRequests(getApplication()) ?: return@launch
                // Drop the result if another user signed in meanwhile.
                if (currentUser?.id != ownerId) return@launch
                telehealthRequests = loaded
            } finally {
                requestsRefreshing = false
            }
        }
    }

    fun updateAgendaNotificationsEnabled(enabled: Boolean) {
        // The device setting is applied and stored first, so reminders follow the switch even if
        // the server call below fails. Enabling schedules reminders from the appointments already
        // loaded; disabling cancels all of them.
        agendaNotificationsEnabled = enabled
        NotificationGateway.setAgendaNotificationsEnabled(getApplication(), enabled)
        if (enabled) {
            AppointmentReminderScheduler.sync(getApplication(), upcomingAppointments)
        } else {
            AppointmentReminderScheduler.cancelAll(getApplication())
        }
        val baseStatus = if (enabled) {
            "Notificações da agenda ativadas neste aparelho."
        } else {
            "Notificações da agenda desativadas neste aparelho."
        }
        agendaNotificationStatus = baseStatus
        // Local sessions stop here with the final status; cloud sessions show a saving text until
        // the device registration returns. If it fails, the base text gets a pending-sync sentence
        // appended.
        if (!cloudSession) return
        agendaNotificationStatus = "Salvando preferência..."
        viewModelScope.launch {
            val saved = NotificationGateway.registerCurrentDevice(getApplication())
            agendaNotificationStatus =
                if (saved) baseStatus
                else "$baseStatus Sincronização com o servidor pendente."
        }
    }

    fun checkServiceConnection() {
        // A blank agenda URL is reported at once, without setting the busy flag or making a
        // network call.
        if (BuildConfig.CONSISTENCIA_AGENDA_URL.isBlank()) {
            serviceConnectionStatus = "Servidor não configurado nesta versão do aplicativo."
            return
        }
        serviceConnectionBusy = true
        serviceConnectionStatus = "Verificando conexão..."
        viewModelScope.launch {
            val health = BackendHealthGateway.check()
            // When the health check reports a version, " • versão " and that version are placed
            // before the final period; otherwise the text ends with "Serviço disponível.".
            serviceConnectionStatus =
                if (health.available) {
                    "Serviço disponível${health.version?.let { " • versão $it" } ?: ""}."
                } else {
                    "Serviço indisponível. Verifique a internet e tente novamente."
                }
            serviceConnectionBusy = false
        }
    }

    fun refreshProfessionalAvailability() {
        if (!cloudSession || BuildConfig.CONSISTENCIA_AGENDA_URL.isBlank()) return
        viewModelScope.launch {
            // A null result from the gateway is assigned as well, which clears the availability
            // shown.
            professionalAvailability = BackendTelehealthGateway.loadAvailability(getApplication())
        }
    }

    fun refreshAvailableTelehealthSlots() {
        // Only patients load bookable slots; a null result shows as an empty list.
        if (!cloudSession || currentUser?.role != UserRole.PATIENT || BuildConfig.CONSISTENCIA_AGENDA_URL.isBlank()) return
        viewModelScope.launch {
            availableTelehealthSlots = BackendTelehealthGateway.listAvailableSlots(getApplication()) ?: emptyList()
        }
    }

    /**
     * The gateway returns a result code. After "ok" the availability is reloaded from the server,
     * falling back to the submitted value if that reload returns null, so the screen shows what
     * was actually stored. onResult gets the raw code, not the translated text.
     */
    fun saveProfessionalAvailability(availability: ProfessionalAvailability, onResult: (String) -> Unit = {}) {
        telehealthStatus = "Salvando disponibilidade..."
        viewModelScope.launch {
            val result = BackendTelehealthGateway.saveAvailability(getApplication(), availability)
            if (result == "ok") {
                professionalAvailability = BackendTelehealthGateway.loadAvailability(getApplication()) ?: availability
            }
            telehealthStatus = when (result) {
                "ok" -> "Disponibilidade salva e confirmada."
                "invalid" -> "Revise os dias, horários e duração informados."
                "unauthorized" -> "Sua sessão expirou. Entre novamente na conta e tente salvar."
                "forbidden" -> "Sua conta de psicólogo ainda não tem autorização para salvar disponibilidade."
                "not_configured" -> "A agenda está indisponível nesta versão."
                "not_found" -> "Serviço de agenda indisponível no momento."
                "app_check_required" -> "Não foi possível verificar a conexão com a agenda. Tente novamente."
                "rate_limited" -> "Muitas tentativas. Aguarde e tente novamente."
                else -> "Não foi possível salvar a disponibilidade agora."
            }
            onResult(result)
        }
    }

    fun requestTelehealth(startsAt: Long, durationMinutes: Int, note: String) {
        telehealthStatus = "Enviando solicitação..."
        viewModelScope.launch {
            val result = BackendTelehealthGateway.createRequest(getApplication(), startsAt, durationMinutes, note)
            // Each known code gets its own text; any other code, including a failed call, falls to
            // the generic message.
            telehealthStatus = when (result) {
                "ok" -> "Solicitação enviada ao psicólogo."
                "pending" -> "Você já possui uma solicitação aguardando resposta."
                "outside" -> "Escolha um dia e horário dentro da disponibilidade do psicólogo."
                "reserved" -> "Este horário acabou de ser solicitado por outro paciente. Escolha outro horário."
                else -> "Não foi possível enviar a solicitação agora."
            }
            // Requests and slots are reloaded after every result, since even a failure such as a
            // slot already reserved can make the shown slots stale.
            refreshTelehealthRequests(); refreshAvailableTelehealthSlots()
        }
    }

    fun joinTelehealthWaitlist(preferences: String) {
        telehealthStatus = "Entrando na lista de espera..."
        viewModelScope.launch {
            // The patient's preferences go to the server as given; the codes "exists",
            // "not_linked", "rate_limited" and "not_found" each get their own text.
            val result = BackendTelehealthGateway.joinWaitlist(getApplication(), preferences)
            telehealthStatus = when (result) {
                "ok" -> "Preferências enviadas. Você entrou na lista de espera."
                "exists" -> "Você já está na lista de espera deste profissional."
                "not_linked" -> "Vínculo com o psicólogo não encontrado. Atualize os pacientes e tente novamente."
                "rate_limited" -> "Você atingiu o limite de tentativas. Tente novamente mais tarde."
                "not_found" -> "O serviço de agenda ainda não está disponível. Atualize o aplicativo ou tente novamente."
                else -> "Não foi possível entrar na lista de espera agora."
            }
            refreshTelehealthRequests()
        }
    }

    fun closeTelehealthWaitlist(requestId: String) {
        telehealthStatus = "Atualizando lista de espera..."
        viewModelScope.launch {
            // Marks a waitlist entry as contacted; the request list is reloaded whether or not the
            // call succeeded.
            val closed = BackendTelehealthGateway.closeWaitlist(getApplication(), requestId)
            telehealthStatus = if (closed) "Paciente marcado como contatado." else "Não foi possível atualizar a lista de espera."
            refreshTelehealthRequests()
        }
    }

    fun offerWaitlistSlot(requestId: String, startsAt: Long, durationMinutes: Int, meetingUrl: String, note: String) {
        telehealthStatus = "Enviando oferta ao paciente..."
        viewModelScope.launch {
            // Sends a concrete slot offer for a waitlist request; "conflict" means the offered
            // time is no longer free.
            val result = BackendTelehealthGateway.offerWaitlistSlot(getApplication(), requestId, startsAt, durationMinutes, meetingUrl, note)
            telehealthStatus = when (result) {
                "ok" -> "Horário oferecido. Aguardando resposta do paciente."; "exists" -> "Já existe uma oferta aguardando resposta deste paciente."; "conflict" -> "O horário não está mais disponível."; else -> "Não foi possível enviar a oferta."
            }
            refreshTelehealthRequests()
        }
    }

    fun respondToTelehealthOffer(requestId: String, accept: Boolean) {
        telehealthStatus = if (accept) "Aceitando horário..." else "Recusando horário..."
        viewModelScope.launch {
            val result = BackendTelehealthGateway.respondToOffer(getApplication(), requestId, accept)
            // Declining an offer keeps the patient on the waitlist; appointments are reloaded only
            // when an offer is accepted and the server answers "ok".
            telehealthStatus = if (result == "ok") {
                if (accept) "Horário aceito e sessão confirmada." else "Horário recusado. Você permanece na lista de espera."
            } else if (result == "conflict") {
                "O horário expirou ou não está mais disponível."
            } else {
                "Não foi possível responder à oferta."
            }
            refreshTelehealthRequests()
            if (result == "ok" && accept) {
                refreshTelehealthAppointments()
            }
        }
    }

    fun withdrawTelehealthOffer(requestId: String) {
        telehealthStatus = "Retirando oferta..."
        viewModelScope.launch {
            // Withdrawing only changes the request, so only the request list is reloaded.
            val result = BackendTelehealthGateway.withdrawOffer(getApplication(), requestId)
            telehealthStatus = if (result == "ok") "Oferta retirada. O paciente permanece na lista de espera." else "Não foi possível retirar a oferta."
            refreshTelehealthRequests()
        }
    }

    fun requestTelehealthReschedule(appointmentId: String, startsAt: Long, durationMinutes: Int, note: String) {
        telehealthStatus = "Enviando pedido de reagendamento..."
        viewModelScope.launch {
            // Asks the professional for a new time. The existing appointment stays confirmed until
            // the request is reviewed, so only requests and slots are reloaded here.
            val result =
                BackendTelehealthGateway.requestReschedule(
                    getApplication(),
                    appointmentId,
                    startsAt,
                    durationMinutes,
                    note)
            telehealthStatus = when (result) {
                "ok" -> "Pedido de reagendamento enviado. O horário atual continua confirmado até a resposta."
                "pending" -> "Você já possui uma solicitação aguardando resposta."
                "reserved" -> "Este horário acabou de ser solicitado. Escolha outro."
                "outside" -> "Escolha um horário disponível."
                else -> "Não foi possível solicitar o reagendamento."
            }
            refreshTelehealthRequests()
            refreshAvailableTelehealthSlots()
        }
    }

    // Revisa uma solicitação: aprovar confirma o agendamento, recusar rejeita-o.
    fun reviewTelehealthRequest(requestId: String, approve: Boolean, meetingUrl: String = "", startsAt: Long? = null, durationMinutes: Int? = null) {
        telehealthStatus = if (approve) "Confirmando solicitação..." else "Recusando solicitação..."
        // The busy key is per request, so repeated taps on the same request are ignored while its
        // review runs, and the agenda month is reloaded when the review ends.
        agendaMutation("request:$requestId") {
            val operationUserId = currentUser?.id
            val result =
                BackendTelehealthGateway.reviewRequest(
                    getApplication(),
                    requestId,
                    approve,
                    meetingUrl,
                    startsAt,
                    durationMinutes)
            // Ignora o resultado se o utilizador mudou durante a operação.
            if (currentUser?.id != operationUserId) {
                return@agendaMutation
            }

            telehealthStatus = when (result) {
                "ok" -> if (approve) "Agendamento confirmado." else "Agendamento recusado."
                "conflict" -> "Esse horário já está ocupado ou não está mais disponível."
                else -> "Não foi possível atualizar a solicitação."
            }
            refreshTelehealthRequests()
            // A refusal or a failure changes only the request list; a confirmed approval also
            // creates an appointment, which needs the appointment reload.
            if (result == "ok" && approve) {
                refreshTelehealthAppointments()
            }
        }
    }

    fun cancelPendingTelehealthRequest(requestId: String) {
        telehealthStatus = "Cancelando solicitação..."
        viewModelScope.launch {
            // A successful cancellation frees the requested time, so slots are reloaded only in
            // that case.
            val deleted = BackendTelehealthGateway.cancelRequest(getApplication(), requestId)
            telehealthStatus =
                if (deleted) {
                    "Solicitação cancelada. O horário foi liberado."
                } else {
                    "Não foi possível cancelar a solicitação."
                }
            refreshTelehealthRequests()
            if (deleted) {
                refreshAvailableTelehealthSlots()
            }
        }
    }

    fun scheduleTelehealth(patientId: String, startsAt: Long, durationMinutes: Int, meetingUrl: String) {
        telehealthStatus = "Agendando sessão..."
        // The busy key is per patient: two bookings for the same patient cannot overlap, while
        // bookings for different patients can.
        agendaMutation("schedule:$patientId") {
            val operationUserId = currentUser?.id
            val result = BackendTelehealthGateway.create(getApplication(), patientId, startsAt, durationMinutes, meetingUrl)
            // Ignora o resultado se o utilizador mudou durante a operação.
            if (currentUser?.id != operationUserId) {
                return@agendaMutation
            }

            telehealthStatus =
                if (result == "ok") {
                    "Sessão agendada com sucesso."
                } else if (result == "conflict") {
                    "Já existe uma sessão confirmada nesse horário."
                } else {
                    "Não foi possível agendar. Confira a data, o horário e o vínculo do paciente."
                }
            // After a successful booking, appointments and logistics are reloaded, and
            // psychologists also reload their panel; a failed booking reloads nothing here beyond
            // the month refresh done by agendaMutation.
            if (result == "ok") {
                refreshTelehealthAppointments()
                refreshSessionLogistics()
                if (currentUser?.role == UserRole.PSYCHOLOGIST) {
                    refreshProfessionalPanel()
                }
            }
        }
    }

    // Telehealth actions: cancelling, rescheduling, confirming attendance, recording a session
    // outcome and saving post-session feedback.

    /** Cancela a sessão online. */
    fun cancelTelehealth(appointmentId: String, reason: String) {
        telehealthStatus = "Cancelando sessão..."
        agendaMutation("appointment:$appointmentId") {
            val operationUserId = currentUser?.id
            // The result is compared with CANCEL_OK and CANCEL_DEADLINE_PASSED; any other value,
            // including a failed call, gets the generic retry text.
            val result = BackendTelehealthGateway.cancel(getApplication<Application>(), appointmentId, reason)
            // Ignore the result if the signed-in user changed while the request was running.
            if (currentUser?.id != operationUserId) return@agendaMutation
            telehealthStatus =
                when (result) {
                    CANCEL_OK -> "Sessão cancelada."
                    CANCEL_DEADLINE_PASSED -> "O prazo de cancelamento pelo aplicativo já terminou. Entre em contato com o psicólogo."
                    else -> "Não foi possível cancelar a sessão. Tente novamente."
                }
            if (result == CANCEL_OK) refreshTelehealthAppointments()
        }
    }

    /** Reagenda a sessão online. */
    fun rescheduleTelehealth(
        appointmentId: String,
        startsAt: Long,
        durationMinutes: Int,
        meetingUrl: String
    ) {
        telehealthStatus = "Reagendando sessão..."
        agendaMutation("appointment:$appointmentId") {
            val operationUserId = currentUser?.id
            // Shares the appointment's busy key with cancellation and outcome recording, so these
            // changes cannot run on one appointment at the same time.
            val result = BackendTelehealthGateway.reschedule(
                getApplication<Application>(), appointmentId, startsAt, durationMinutes, meetingUrl
            )
            if (currentUser?.id != operationUserId) return@agendaMutation
            telehealthStatus =
                when (result) {
                    "ok" -> "Sessão reagendada."
                    "conflict" -> "Já existe uma sessão confirmada nesse horário."
                    else -> "Não foi possível reagendar. Confira os dados e tente novamente."
                }
            if (result == "ok") refreshTelehealthAppointments()
        }
    }

    /** Registra a presença do paciente na sessão online. */
    fun confirmTelehealthAttendance(appointmentId: String) {
        telehealthStatus = "Confirmando presença..."
        viewModelScope.launch {
            // This call is not routed through agendaMutation, so it has no busy key, no user check
            // and no month reload.
            val confirmed = BackendTelehealthGateway.confirmAttendance(getApplication<Application>(), appointmentId)
            telehealthStatus =
                if (confirmed) {
                    "Presença confirmada."
                } else {
                    "Não foi possível confirmar agora."
                }
            if (confirmed) refreshTelehealthAppointments()
        }
    }

    /** Registra o resultado da sessão e o status de pagamento. */
    fun recordTelehealthOutcome(
        appointmentId: String,
        attended: Boolean,
        professionalNote: String,
        paymentStatus: String = if (attended) "RECEIVABLE" else "CANCELLED",
        amountReceivedCents: Long? = null,
        onResult: (Boolean) -> Unit = {}
    ) {
        telehealthStatus = "Registrando resultado da sessão..."
        agendaMutation("appointment:$appointmentId") {
            val operationUserId = currentUser?.id
            val recorded = BackendTelehealthGateway.recordOutcome(
                getApplication<Application>(),
                appointmentId,
                attended,
                professionalNote,
                paymentStatus,
                amountReceivedCents
            )
            if (currentUser?.id != operationUserId) return@agendaMutation
            telehealthStatus =
                if (recorded) {
                    if (attended) "Sessão marcada como realizada e enviada ao Financeiro." else "Ausência do paciente registrada."
                } else {
                    "Não foi possível registrar o resultado da sessão."
                }
            if (recorded) refreshTelehealthAppointments()
            // onResult is called only when the block reaches this point; a busy key or a user
            // switch during the call skips it.
            onResult(recorded)
        }
    }

    /** Salva os indicadores de pós-sessão do paciente. */
    fun submitPatientPostSessionFeedback(
        appointmentId: String,
        mood: Int,
        anxiety: Int,
        energy: Int,
        tension: Int,
        clarity: Int,
        experienceRating: Int,
        comment: String,
        onResult: (Boolean) -> Unit = {}
    ) {
        telehealthStatus = "Salvando pós-sessão..."
        viewModelScope.launch {
            // The indicator values go to the gateway exactly as received, without the 0 to 10
            // clamping used by updateCheckIn.
            val saved = BackendTelehealthGateway.submitPatientPostSessionFeedback(
                getApplication<Application>(),
                appointmentId,
                mood,
                anxiety,
                energy,
                tension,
                clarity,
                experienceRating,
                comment
            )
            telehealthStatus =
                if (saved) {
                    "Registro pós-sessão concluído."
                } else {
                    "Não foi possível salvar o pós-sessão agora."
                }
            if (saved) refreshTelehealthAppointments()
            onResult(saved)
        }
    }

    // The telehealth note update, account registration, and the password reset request and
    // code check flows.

    fun updatePrivateSessionNote(appointmentId: String, note: String) {
        telehealthStatus = "Salvando observação privada..."
        viewModelScope.launch {
            // Saving reloads the appointments so that the updated note appears in the list.
            val saved = BackendTelehealthGateway.updatePrivateNote(getApplication(), appointmentId, note)
            telehealthStatus = if (saved) "Observação privada atualizada." else "Não foi possível atualizar a observação."
            if (saved) {
                refreshTelehealthAppointments()
            }
        }
    }

    /**
     * Returns an error message only on the local path. The cloud path returns null at once and
     * reports its outcome later through authError and the current-user state.
     */
    fun register(
        name: String,
        email: String,
        password: String,
        role: UserRole,
        crpNumber: String = "",
        phoneNumber: String = "",
    ): String? {
        // With no cloud repository the local account is created synchronously. The repository
        // returns a pair in which a null first element means failure and the second element may
        // carry the message.
        authError = null
        val repo = cloudRepository
        if (repo == null) {
            val result = authRepository.register(name, email, password, role)
            if (result.first == null) return result.second ?: "Não foi possível criar a conta."
            cloudSession = false
            val account = result.first!!
            currentUser = account
            openLocalUserData(account.id)
            // Only patients go through onboarding; any other role is marked as done at once.
            onboardingDone = if (account.role == UserRole.PATIENT) OnboardingStore.isDone(getApplication(), account.id) else true
            return null
        }
        authBusy = true
        viewModelScope.launch {
            runCatching { repo.register(name, email, password, role, crpNumber, phoneNumber) }
                .onSuccess { account ->
                    cloudSession = true
                    currentUser = account
                    // The local cache is opened before the cloud refresh so cached records show at
                    // once; refreshCloudUserData then replaces them with the remote ones.
                    openLocalCache(account.id)
                    onboardingDone = if (account.role == UserRole.PATIENT) OnboardingStore.isDone(getApplication(), account.id) else true
                    refreshCloudUserData(account)
                    cloudNotice = "Conta conectada à nuvem. Registros podem ser acessados em outros aparelhos após login."
                }
                .onFailure {
                    // Cloud failures appear through authError, because this method has already
                    // returned null to its caller.
                    authError = friendlyCloudError(it)
                }
            authBusy = false
        }
        return null
    }

    fun requestPasswordReset(email: String, onGenericSuccess: () -> Unit) {
        authError = null
        cloudNotice = null
        // Without a cloud repository a reset cannot be sent, so a generic error is shown and
        // onGenericSuccess is never called.
        val repo = cloudRepository ?: run {
            authError = "Não foi possível enviar a solicitação agora. Tente novamente em instantes."
            return
        }
        val cleanEmail = email.trim()
        if (!isValidAccountEmail(cleanEmail)) {
            authError = "Informe um e-mail válido."
            return
        }
        authBusy = true
        viewModelScope.launch {
            // An unknown account and a too-many-requests error both call onGenericSuccess, like a
            // real success, so the screen looks the same whether or not the e-mail has an account;
            // any other failure sets an error text.
            runCatching { repo.sendPasswordReset(cleanEmail) }
                .onSuccess { onGenericSuccess() }
                .onFailure { throwable ->
                    when (throwable) {
                        is FirebaseAuthInvalidUserException,
                        is FirebaseTooManyRequestsException -> onGenericSuccess()
                        else -> authError = passwordResetFriendlyError(throwable)
                    }
                }
            authBusy = false
        }
    }

    fun verifyPasswordResetCode(code: String, onResult: (Boolean) -> Unit) {
        authError = null
        val repo = cloudRepository
        // A missing repository and a blank code both count as an invalid link, and onResult(false)
        // is called without any network call.
        if (repo == null || code.isBlank()) {
            authError = "Este link é inválido ou expirou. Solicite um novo link."
            onResult(false)
            return
        }
        authBusy = true
        viewModelScope.launch {
            // Any exception counts as an invalid or expired link; the exception itself is not
            // shown.
            val verified = runCatching { repo.verifyPasswordResetCode(code) }.isSuccess
            if (!verified) {
                authError = "Este link é inválido ou expirou. Solicite um novo link."
            }
            authBusy = false
            onResult(verified)
        }
    }

    fun confirmPasswordReset(code: String, newPassword: String, onResult: (Boolean) -> Unit) {
        authError = null
        // Length is checked before anything else: a seven-character password is rejected with
        // onResult(false), while eight characters go on to the repository.
        if (newPassword.length < 8) { authError = "Use uma senha com pelo menos 8 caracteres."; onResult(false); return }
        val repository = cloudRepository ?: run { authError = "Não foi possível conectar. Verifique sua conexão e tente novamente."; onResult(false); return }
        authBusy = true
        viewModelScope.launch {
            // A network error and a weak password get their own texts; any other failure is
            // reported as an invalid or expired link, and onResult receives the outcome in both
            // branches.
            runCatching { repository.confirmPasswordReset(code, newPassword); Unit }.onSuccess { onResult(true) }.onFailure { authError = when(it){is FirebaseNetworkException->"Não foi possível conectar. Verifique sua conexão e tente novamente."; is FirebaseAuthWeakPasswordException->"A nova senha não atende aos requisitos mínimos de segurança."; else->"Este link é inválido ou expirou. Solicite um novo link."}; onResult(false) }
            authBusy = false
        }
    }
    /**
     * Only network failures are told apart; every other error gets the same try-again text.
     */
    private fun passwordResetFriendlyError(error: Throwable): String = if (error is FirebaseNetworkException) "Não foi possível conectar. Verifique sua conexão e tente novamente." else "Não foi possível enviar a solicitação agora. Tente novamente em instantes."
    /**
     * Both consents must be true. A local session stores the consent at once; a cloud session
     * changes currentUser only after the cloud update succeeds, and both use the device clock for
     * consentAt and CURRENT_CONSENT_VERSION.
     */
    fun acceptUpdatedConsent(acceptedTerms: Boolean, dataProcessingAuthorized: Boolean) {
        val user = currentUser ?: return
        if (!acceptedTerms || !dataProcessingAuthorized) { authError = "Confirme os dois consentimentos obrigatórios para continuar."; return }
        authError = null
        if (!cloudSession) { currentUser = user.copy(consentAt=System.currentTimeMillis(), consentVersion=CURRENT_CONSENT_VERSION); authRepository.updateConsent(user.id); return }
        authBusy = true
        viewModelScope.launch {
            runCatching { cloudRepository?.updateConsent(user.id, acceptedTerms, dataProcessingAuthorized) }
                .onSuccess { currentUser = user.copy(consentAt=System.currentTimeMillis(), consentVersion=CURRENT_CONSENT_VERSION); cloudNotice = "Consentimento atualizado." }
                .onFailure { authError = friendlyCloudError(it) }
            authBusy = false
        }
    }
    fun updatePhoneNumber(phoneNumber: String) {
        val user = currentUser ?: return
        // Only digits are kept, and 10 or 11 of them are required: a number with a two-digit area
        // code, an eight-digit line and punctuation keeps 10 digits and passes.
        val clean = phoneNumber.filter(Char::isDigit)
        if (clean.length !in 10..11) { accountStatus = "Informe um celular/WhatsApp válido com DDD."; return }
        if (!cloudSession) { authRepository.updatePhoneNumber(user.id, clean); currentUser = user.copy(phoneNumber=clean); accountStatus = "Celular/WhatsApp atualizado."; return }
        viewModelScope.launch {
            runCatching { cloudRepository?.updatePhoneNumber(user.id, clean) }
                .onSuccess { currentUser = user.copy(phoneNumber=clean); accountStatus = "Celular/WhatsApp atualizado." }
                .onFailure { accountStatus = friendlyCloudError(it) }
        }
    }

    /**
     * Validates and saves a professional's name, phone, approach and skills. Local sessions write
     * straight to authRepository; cloud sessions save through the backend gateway and reload the
     * stored profile.
     */
    fun updateProfessionalProfile(
        name: String,
        phoneNumber: String,
        approach: String,
        skillsText: String,
        onResult: (Boolean) -> Unit
    ) {
        val user = currentUser ?: run {
            accountStatus = "Não foi possível identificar a conta atual."
            onResult(false)
            return
        }
        val cleanName = name.trim()
        val cleanPhone = phoneNumber.filter(Char::isDigit)
        if (cleanName.length < 2) {
            accountStatus = "Informe seu nome completo."
            onResult(false)
            return
        }
        if (cleanPhone.length !in 10..11) {
            accountStatus = "Informe um celular/WhatsApp válido com DDD."
            onResult(false)
            return
        }
        val cleanApproach = approach.trim()
        // Skills come one per line, trimmed, with blank lines dropped and duplicates removed
        // case-insensitively, keeping the first spelling: "CBT", "cbt", an empty line and
        // "Mindfulness" become CBT and Mindfulness.
        val skills = skillsText
            .lines()
            .map(String::trim)
            .filter(String::isNotBlank)
            .distinctBy { it.lowercase(Locale.ROOT) }
        // The length limits are checked after the minimum checks above, so the first failing rule
        // decides the message.
        if (cleanName.length > 120 || cleanApproach.length > 160 || skills.size > 10 || skills.any { it.length > 80 }) {
            accountStatus = "Use até 160 caracteres na abordagem e até 10 habilidades de 80 caracteres."
            onResult(false)
            return
        }
        accountStatus = "Salvando dados profissionais..."
        if (!cloudSession) {
            // updatePatientProfile is passed the user's current address and birth date, so those
            // fields keep their values while the name changes.
            authRepository.updatePatientProfile(user.id, cleanName, user.address.orEmpty(), user.birthDate.orEmpty())
            authRepository.updatePhoneNumber(user.id, cleanPhone)
            authRepository.updateProfessionalPresentation(user.id, cleanApproach, skills)
            currentUser =
                user.copy(
                    name = cleanName,
                    phoneNumber = cleanPhone,
                    professionalApproach = cleanApproach,
                    professionalSkills = skills
                )
            accountStatus = "Dados profissionais atualizados."
            onResult(true)
            return
        }
        viewModelScope.launch {
            runCatching {
                val repository = cloudRepository ?: error("Conexão em nuvem indisponível.")
                ProfessionalProfileGateway.save(getApplication<Application>().applicationContext, cleanName, cleanPhone, cleanApproach, skills)
                // The refreshed cloud profile is preferred; when it returns null, a copy carrying
                // the edited fields is used instead.
                repository.forceRefreshCurrentProfile() ?: user.copy(
                    name = cleanName,
                    phoneNumber = cleanPhone,
                    professionalApproach = cleanApproach,
                    professionalSkills = skills
                )
            }.onSuccess { updated ->
                // Ignore the result if the user switched accounts meanwhile
                if (currentUser?.id == user.id) {
                    currentUser = updated
                    accountStatus = "Dados profissionais atualizados."
                    onResult(true)
                }
            }.onFailure { error ->
                if (currentUser?.id == user.id) {
                    accountStatus = friendlyCloudError(error)
                    onResult(false)
                }
            }
        }
    }

    // Profile update, JSON data export and account deletion.
    fun updatePatientProfile(name: String, address: String, birthDate: String, onResult: (Boolean) -> Unit) {
        // Validates name, address and birth date, then saves them locally or in the cloud; cloud
        // sessions take the refreshed profile when one is returned.
        val user = currentUser ?: run {
            accountStatus = "Não foi possível identificar a conta atual."
            onResult(false); return
        }
        val cleanName = name.trim()
        val cleanAddress = address.trim()
        val birthInput = birthDate.trim()
        // The normalized date is null when the input cannot be read; a blank input is allowed and
        // is stored as an empty string.
        val cleanBirth = normalizeBirthDateForStorage(birthInput)
        if (cleanName.length < 2) {
            accountStatus = "Informe seu nome completo."
            onResult(false); return
        }
        if (cleanAddress.length > 240) {
            accountStatus = "O endereço deve ter no máximo 240 caracteres."
            onResult(false); return
        }
        // A non-blank date that fails normalization stops the save; for example, a date not in the
        // DD/MM/AAAA form named in the message.
        if (birthInput.isNotBlank() && cleanBirth == null) {
            accountStatus = "Informe uma data de nascimento válida no formato DD/MM/AAAA."
            onResult(false); return
        }
        val birthValue = cleanBirth.orEmpty()
        accountStatus = "Salvando informações..."
        if (!cloudSession) {
            authRepository.updatePatientProfile(user.id, cleanName, cleanAddress, birthValue)
            currentUser = user.copy(name = cleanName, address = cleanAddress, birthDate = birthValue)
            accountStatus = "Informações do perfil atualizadas e salvas."
            onResult(true)
            return
        }
        viewModelScope.launch {
            runCatching {
                val cloud = cloudRepository ?: error("Conexão em nuvem indisponível.")
                cloud.updatePatientProfile(user.id, cleanName, cleanAddress, birthValue)
                // Prefer the profile as stored in the cloud; fall back to the locally edited copy
                cloud.forceRefreshCurrentProfile() ?: user.copy(name = cleanName, address = cleanAddress, birthDate = birthValue)
            }.onSuccess { updated ->
                currentUser = updated
                accountStatus = "Informações do perfil atualizadas e salvas."
                onResult(true)
            }.onFailure { error ->
                accountStatus = "Não foi possível salvar: ${friendlyCloudError(error)}"
                onResult(false)
            }
        }
    }

    /**
     * Serializes the profile and the check-ins and goals currently in memory into JSON with
     * two-space indentation. A signed-out call returns "{}"; the sharing block is present only
     * when currentSharing returns a value, which happens only for patients.
     */
    fun exportDataJson(): String {
        val user = currentUser ?: return "{}"
        val root = JSONObject()
        root.put("exportedAt", System.currentTimeMillis())
        root.put("app", "Consistência")
        root.put("consentVersion", user.consentVersion)
        root.put("profile", JSONObject().apply {
            put("id", user.id)
            put("name", user.name)
            put("email", user.email)
            put("role", user.role.name)
            put("consentAt", user.consentAt)
        })
        val checks = JSONArray()
        checkIns.forEach { entry ->
            checks.put(JSONObject().apply {
                put("id", entry.id)
                put("createdAt", entry.createdAt)
                put("mood", entry.mood)
                put("anxiety", entry.anxiety)
                put("energy", entry.energy)
                put("tension", entry.tension)
                put("clarity", entry.clarity)
                put("note", entry.note)
                put("smallAction", entry.smallAction)
                put("reflection", entry.reflection)
            })
        }
        root.put("checkIns", checks)
        val goalItems = JSONArray()
        goals.forEach { goal ->
            goalItems.put(JSONObject().apply {
                put("id", goal.id)
                put("title", goal.title)
                put("completed", goal.completed)
            })
        }
        root.put("goals", goalItems)
        currentSharing()?.let { share ->
            root.put("sharing", JSONObject().apply {
                put("professionalId", share.professionalId)
                put("shareSummary", share.shareSummary)
                put("shareTrends", share.shareTrends)
                put("shareGoals", share.shareGoals)
            })
        }
        return root.toString(2)
    }

    fun deleteMyAccount() {
        val user = currentUser ?: return
        accountStatus = "Excluindo conta e dados..."
        // A local deletion revokes sharing, deletes the account and clears the per-user
        // preferences file before logout resets the session state.
        if (!cloudSession) {
            sharingRepository.revokePatient(user.id)
            authRepository.deleteUser(user.id)
            getApplication<Application>().getSharedPreferences("consistencia_user_${user.id}", Context.MODE_PRIVATE).edit().clear().apply()
            logout()
            return
        }
        viewModelScope.launch {
            // A null result means the account was deleted; any other value is the error text shown
            // to the user.
            val result = BackendAccountGateway.deleteAccount(getApplication<Application>())
            if (result == null) {
                // On cloud success only these fields are reset directly, rather than through
                // clearSessionState.
                getApplication<Application>().getSharedPreferences("consistencia_user_${user.id}", Context.MODE_PRIVATE).edit().clear().apply()
                cloudRepository?.logout()
                cloudSession = false
                currentUser = null
                checkIns = emptyList()
                goals = emptyList()
                accountStatus = null
            } else {
                accountStatus = result
            }
        }
    }

    /**
     * Returns an error text only on the local path. Local non-patients skip onboarding; on the
     * cloud path the outcome arrives later through authError and currentUser.
     */
    fun login(email: String, password: String): String? {
        authError = null
        val cloud = cloudRepository
        if (cloud == null) {
            // The local repository returns a pair of the user and an optional error; a null user
            // with no error falls back to a generic text.
            val (user, error) = authRepository.login(email, password)
            if (user == null) return error ?: "Não foi possível entrar."
            cloudSession = false
            currentUser = user
            openLocalUserData(user.id)
            onboardingDone = user.role != UserRole.PATIENT || OnboardingStore.isDone(getApplication(), user.id)
            return null
        }
        // authBusy stays true until the coroutine ends, and is cleared after both success and
        // failure.
        authBusy = true
        viewModelScope.launch {
            runCatching { cloud.login(email, password) }.fold(
                onSuccess = { user ->
                    cloudSession = true
                    currentUser = user
                    openLocalCache(user.id)
                    // Demo accounts in clinical test mode skip onboarding.
                    onboardingDone = user.role != UserRole.PATIENT ||
                        (BuildConfig.CLINICAL_TEST_MODE && user.id.startsWith("demo-")) ||
                        OnboardingStore.isDone(getApplication(), user.id)
                    refreshCloudUserData(user)
                    ProductTelemetry.record(getApplication(), "user_login")
                    cloudNotice = "Sessão em nuvem ativa."
                },
                onFailure = { error -> authError = friendlyCloudError(error) }
            )
            authBusy = false
        }
        return null
    }

    fun logout() {
        // A cloud logout removes this device's notification registration before signing out, so
        // that call can still use the session, and clears the local state only after both calls
        // finish.
        if (cloudSession) {
            authBusy = true
            viewModelScope.launch {
                NotificationGateway.unregisterCurrentDevice(getApplication())
                cloudRepository?.logout()
                clearSessionState()
                authBusy = false
            }
        } else {
            authRepository.logout()
            clearSessionState()
        }
    }

    /** Abre a área administrativa apenas para administradores autenticados. */
    fun enterAdminArea() {
        // Turns admin mode on only when hasPermission allows ADMIN; otherwise the call changes
        // nothing.
        if (currentUser?.hasPermission(UserRole.ADMIN) == true) adminMode = true
    }

    /** Sai da área administrativa sem afetar a sessão comum. */
    fun leaveAdminArea() {
        adminMode = false
    }

    /**
     * Resets everything tied to the signed-in user. Incrementing the two generation counters makes
     * in-flight panel and agenda loads discard their results. Fields not listed here, such as
     * lateToleranceMinutes, sessionLogisticsStatus, sharingStatus and the agenda notification
     * settings, keep their values across sign-out.
     */
    private fun clearSessionState() {
        cloudSession = false
        adminMode = false
        currentUser = null
        checkIns = emptyList()
        goals = emptyList()
        chatMessages = emptyList()
        isChatProcessing = false
        preparedSessionSummary = null
        isSessionSummaryProcessing = false
        onboardingDone = false
        cloudSharing = null
        cloudLinkedPatients = emptyList()
        professionalPanelGeneration++
        professionalPanelLoading = false
        professionalPanelError = null
        cloudProfessionalProfiles.clear()
        adminApplications = emptyList()
        adminAudit = emptyList()
        adminAiUsage = null
        adminStatus = null
        accountStatus = null
        agendaGeneration++
        agendaRange = null
        agendaSnapshot = null
        agendaCachedMonths = emptyMap()
        agendaLoading = false
        agendaLoadError = null
        agendaBusyKeys = emptySet()
        sessionLogisticsByAppointmentId = emptyMap()
        upcomingAppointments = emptyList()
        telehealthRequests = emptyList()
        professionalAvailability = null
        availableTelehealthSlots = emptyList()
        telehealthStatus = null
        cloudNotice = null
        checkInSyncStatus = null
        checkInSyncFailed = false
        serviceConnectionStatus = null
        serviceConnectionBusy = false
        dataRepository = null
    }

    /**
     * Creates a check-in, saves it locally at once, then syncs it to the cloud and asks the
     * backend for a reflection in separate coroutines. It returns the item with its local
     * reflection; a remote reflection may replace it later.
     */
    fun addCheckIn(
        mood: Int,
        anxiety: Int,
        energy: Int,
        tension: Int,
        clarity: Int,
        note: String,
        smallAction: String,
    ): CheckIn {
        // Only tension and clarity are clamped to 0..10 here; mood, anxiety and energy are stored
        // as given. The local reflection is built from the check-ins that existed before this one.
        val item = CheckIn(
            mood = mood,
            anxiety = anxiety,
            energy = energy,
            note = note.trim(),
            smallAction = smallAction.trim(),
            reflection = ReflectionEngine.createReflection(mood, anxiety, energy, note.trim(), checkIns),
            tension = tension.coerceIn(0, 10),
            clarity = clarity.coerceIn(0, 10),
        )
        // New check-ins are placed first, so the list runs from newest to oldest, which take(30)
        // in retryRecentCheckInSync relies on.
        checkIns = listOf(item) + checkIns
        dataRepository?.saveCheckIns(checkIns)
        if (cloudSession) {
            ProductTelemetry.record(getApplication<Application>(), "check_in_created")
        }
        checkInSyncFailed = false
        checkInSyncStatus = if (cloudSession) "Salvo no aparelho. Sincronizando..." else "Salvo neste aparelho."
        val user = currentUser
        if (cloudSession && user != null) {
            viewModelScope.launch {
                runCatching {
                    cloudRepository?.saveCheckIn(user.id, item)
                }.onSuccess {
                    checkInSyncStatus = "Salvo e sincronizado com segurança."
                }.onFailure {
                    checkInSyncFailed = true
                    checkInSyncStatus = "Salvo no aparelho, mas ainda não sincronizado."
                    cloudNotice = "Registro salvo no aparelho, mas a sincronização falhou. Tente novamente com internet."
                }
            }
        }
        // The reflection is requested only when a backend URL is configured
        if (BuildConfig.BACKEND_BASE_URL.isNotBlank()) {
            viewModelScope.launch {
                isAiProcessing = true
                // The history sent excludes the new item itself; a null or blank answer keeps the
                // local reflection.
                val remoteReflection = BackendAiGateway.requestReflection(
                    getApplication<Application>(),
                    item,
                    checkIns.filter { it.id != item.id },
                )
                if (remoteReflection.isNullOrBlank()) {
                    isAiProcessing = false
                    return@launch
                }
                val updated = item.copy(reflection = remoteReflection)
                // The entry is found by id rather than by position, because other check-ins may
                // have been added or removed while the request ran.
                checkIns = checkIns.map { if (it.id == item.id) updated else it }
                dataRepository?.saveCheckIns(checkIns)
                if (!cloudSession || user == null) {
                    isAiProcessing = false
                    return@launch
                }
                runCatching {
                    cloudRepository?.saveCheckIn(user.id, updated)
                }.onFailure {
                    checkInSyncFailed = true
                    checkInSyncStatus = "Salvo no aparelho, mas a reflexão ainda não foi sincronizada."
                }
                isAiProcessing = false
            }
        }
        return item
    }

    /**
     * Resends the 30 newest check-ins one by one. Because forEach runs inside runCatching, the
     * first failure stops the loop: with 40 entries and a failure on the fifth, four are resent
     * and the status reports failure.
     */
    fun retryRecentCheckInSync() {
        val user = currentUser ?: return
        if (!cloudSession) return
        val repository = cloudRepository ?: return
        checkInSyncFailed = false
        checkInSyncStatus = "Tentando sincronizar novamente..."
        viewModelScope.launch {
            // Re-sends the 30 most recent check-ins
            val result = runCatching {
                checkIns.take(30).forEach { repository.saveCheckIn(user.id, it) }
            }
            if (result.isSuccess) {
                checkInSyncStatus = "Registros recentes sincronizados com segurança."
                cloudNotice = null
            } else {
                checkInSyncFailed = true
                checkInSyncStatus = "Não foi possível sincronizar. Verifique a internet e tente novamente."
            }
        }
    }

    fun updateCheckIn(
        original: CheckIn,
        mood: Int,
        anxiety: Int,
        energy: Int,
        tension: Int,
        clarity: Int,
        note: String,
        smallAction: String
    ) {
        // All five values are clamped to 0..10 and the texts are cut to 4000 and 1000 characters;
        // the reflection is kept as it was.
        val updated = original.copy(
            mood = mood.coerceIn(0, 10),
            anxiety = anxiety.coerceIn(0, 10),
            energy = energy.coerceIn(0, 10),
            tension = tension.coerceIn(0, 10),
            clarity = clarity.coerceIn(0, 10),
            note = note.trim().take(4000),
            smallAction = smallAction.trim().take(1000)
        )
        // The edit is stored locally first; a cloud failure leaves it on the device and only
        // changes the status text.
        checkIns = checkIns.map { item -> if (item.id == original.id) updated else item }
        dataRepository?.saveCheckIns(checkIns)
        checkInSyncStatus = if (cloudSession) "Alteração salva. Sincronizando..." else "Alteração salva neste aparelho."
        val user = currentUser
        if (cloudSession && user != null) {
            viewModelScope.launch {
                runCatching { cloudRepository?.saveCheckIn(user.id, updated) }
                    .onSuccess {
                        checkInSyncFailed = false
                        checkInSyncStatus = "Alteração sincronizada com segurança."
                    }
                    .onFailure {
                        checkInSyncFailed = true
                        checkInSyncStatus = "Alteração salva no aparelho, mas ainda não sincronizada."
                    }
            }
        }
    }

    fun deleteCheckIn(item: CheckIn) {
        // The record is removed locally before the cloud call; if the cloud deletion fails it is
        // added back and the list re-sorted with the comparator.
        checkIns = checkIns.filterNot { it.id == item.id }
        dataRepository?.saveCheckIns(checkIns)
        checkInSyncStatus = if (cloudSession) "Registro removido do aparelho. Sincronizando..." else "Registro removido deste aparelho."
        val user = currentUser
        if (cloudSession && user != null) {
            viewModelScope.launch {
                runCatching { cloudRepository?.deleteCheckIn(user.id, item.id) }
                    .onSuccess {
                        checkInSyncFailed = false
                        checkInSyncStatus = "Registro excluído do aparelho e da nuvem."
                    }
                    .onFailure {
                        // Put the removed record back locally when the cloud deletion fails
                        checkIns = (checkIns + item).distinctBy { saved -> saved.id }.sortedWith(ConsistenciaViewModelDeleteCheckInComparator())
                        dataRepository?.saveCheckIns(checkIns)
                        // The failed flag stays false here because the restored local copy and the
                        // cloud copy match again.
                        checkInSyncFailed = false
                        checkInSyncStatus = "Não foi possível excluir na nuvem; o registro foi restaurado no aparelho. Tente novamente com internet."
                    }
            }
        }
    }

    fun addGoal(title: String) {
        // Blank titles are ignored. Cloud errors are swallowed by runCatching, so a failed goal
        // sync shows no status.
        if (title.isBlank()) return
        val item = Goal(title = title.trim())
        goals = goals + item
        dataRepository?.saveGoals(goals)
        if (cloudSession) {
            ProductTelemetry.record(getApplication<Application>(), "goal_created")
        }
        val user = currentUser
        if (cloudSession && user != null) {
            viewModelScope.launch { runCatching { cloudRepository?.saveGoal(user.id, item) } }
        }
    }

    fun toggleGoal(id: String) {
        // An unknown id leaves the list unchanged but still saves it locally; item is then null
        // and no cloud call is made.
        goals = goals.map { if (it.id == id) it.copy(completed = !it.completed) else it }
        dataRepository?.saveGoals(goals)
        val user = currentUser
        val item = goals.firstOrNull { it.id == id }
        if (cloudSession && user != null && item != null) {
            viewModelScope.launch { runCatching { cloudRepository?.saveGoal(user.id, item) } }
        }
    }

    fun completeOnboarding(selectedGoals: List<String>, personalGoal: String) {
        val user = currentUser ?: return
        // distinct is case-sensitive, but the check below is not, and it sees goals added earlier
        // in this loop because addGoal updates goals at once: "Sleep" and "sleep" add only
        // "Sleep".
        selectedGoals.distinct().filter { it.isNotBlank() }.forEach { title ->
            if (goals.none { goal -> goal.title.equals(title, ignoreCase = true) }) {
                addGoal(title)
            }
        }
        val customGoal = personalGoal.trim()
        if (customGoal.isNotBlank() && goals.none { goal -> goal.title.equals(customGoal, ignoreCase = true) }) {
            addGoal(customGoal)
        }
        // Onboarding is marked done even when nothing was added, for example when every chosen
        // goal already existed.
        OnboardingStore.markDone(getApplication(), user.id)
        onboardingDone = true
    }

    fun skipOnboarding() {
        val user = currentUser ?: return
        OnboardingStore.markDone(getApplication(), user.id)
        onboardingDone = true
    }

    fun sendChatMessage(text: String) {
        val clean = text.trim()
        // Blank text and a reply still in progress both block a new message, so only one assistant
        // reply is pending at a time.
        if (clean.isBlank() || isChatProcessing) return
        chatMessages = chatMessages + ChatMessage(text = clean, fromUser = true)
        isChatProcessing = true
        viewModelScope.launch {
            val app = getApplication<Application>()
            // The last twelve messages include the user message just added above; up to seven
            // check-ins and ten goals go with them as context.
            val history = chatMessages.takeLast(12)
            // The remote assistant is only asked when an API base URL is configured
            val remote = if (BuildConfig.BACKEND_BASE_URL.isNotBlank()) {
                BackendAiGateway.requestSupportChat(app, clean, history, checkIns.take(7), goals.take(10))
            } else {
                null
            }
            // A remote reply is always passed through the policy. A null or blank reply falls back
            // to a local answer built from the trimmed text.
            val reply = remote?.takeIf { it.isNotBlank() }?.let { ChatAssistantPolicy.enforce(it, goals, checkIns) }
                ?: SupportChatEngine.reply(clean, checkIns, goals)
            chatMessages = chatMessages + ChatMessage(text = reply, fromUser = false)
            isChatProcessing = false
        }
    }

    fun clearChat() {
        chatMessages = emptyList()
    }

    fun prepareSessionSummary() {
        // Needs at least one check-in and no summary in progress. The local summary is shown at
        // once and stays when no backend URL is set or the remote answer is blank.
        if (checkIns.isEmpty() || isSessionSummaryProcessing) return
        val fallback = SessionSummaryEngine.create(checkIns)
        preparedSessionSummary = fallback
        if (BuildConfig.BACKEND_BASE_URL.isBlank()) return
        isSessionSummaryProcessing = true
        viewModelScope.launch {
            val app = getApplication<Application>()
            // Only the first word of the name is sent: a two-word name sends its first word, and
            // an empty name yields "" from substringBefore, which is blank, so "Paciente" is used.
            val patientName = currentUser?.name?.substringBefore(' ')?.takeIf { it.isNotBlank() } ?: "Paciente"
            val recentCheckIns = checkIns.take(14)
            val recentGoals = goals.take(20)
            val remote = BackendAiGateway.requestSessionSummary(app, patientName, recentCheckIns, recentGoals)
            if (!remote.isNullOrBlank()) preparedSessionSummary = remote
            isSessionSummaryProcessing = false
        }
    }

    fun savePreparedSessionSummary(summary: String) {
        // The edited summary is trimmed and cut to 6000 characters before it replaces the prepared
        // one.
        preparedSessionSummary = summary.trim().take(6000)
    }

    /**
     * Only patients have a sharing authorization; cloud sessions read the cached cloud value, and
     * local sessions read the sharing repository on each call.
     */
    fun currentSharing(): SharingAuthorization? {
        val user = currentUser ?: return null
        if (user.role != UserRole.PATIENT) return null
        return if (cloudSession) cloudSharing else sharingRepository.forPatient(user.id)
    }

    /**
     * In cloud sessions only profiles already cached in cloudProfessionalProfiles can be found;
     * local sessions search every stored profile.
     */
    fun professionalProfile(id: String): LocalUser? = if (cloudSession) cloudProfessionalProfiles[id] else authRepository.allProfiles().firstOrNull { it.id == id }

    /**
     * Returns null only for a local success. The cloud path returns "Solicitação enviada." at once
     * and reports the outcome through sharingStatus. The checks run in order: signed in, patient
     * role, non-blank code, at least one kind of data shared.
     */
    fun linkProfessional(code: String, shareSummary: Boolean, shareTrends: Boolean, shareGoals: Boolean): String? {
        val user = currentUser ?: return "Entre na conta do paciente."
        if (user.role != UserRole.PATIENT) return "Somente pacientes podem autorizar compartilhamento."
        if (code.isBlank()) return "Digite o código do psicólogo."
        if (!shareSummary && !shareTrends && !shareGoals) return "Escolha ao menos um tipo de informação para compartilhar."
        if (!cloudSession) {
            val professional = authRepository.findProfessionalByCode(code) ?: return "Código profissional não encontrado."
            sharingRepository.save(SharingAuthorization(user.id, professional.id, shareSummary, shareTrends, shareGoals, patientDisplayName = user.name, professionalDisplayName = professional.name, professionalCode = professional.professionalCode.orEmpty()))
            sharingRevision += 1
            return null
        }
        sharingStatus = "Validando código profissional..."
        viewModelScope.launch {
            runCatching {
                cloudRepository?.linkProfessional(user.id, user.name, code, shareSummary, shareTrends, shareGoals)
                    ?: error("Nuvem indisponível.")
            }.onSuccess { (authorization, professional) ->
                cloudSharing = authorization
                cloudProfessionalProfiles[professional.id] = professional
                sharingStatus = "Profissional autorizado com sucesso."
                sharingRevision += 1
            }.onFailure { sharingStatus = friendlyCloudError(it) }
        }
        return "Solicitação enviada."
    }

    fun revokeProfessional() {
        val user = currentUser ?: return
        // A local revocation takes effect synchronously; the cloud path ends the link through the
        // invite gateway and clears cloudSharing only on success.
        if (!cloudSession) { sharingRepository.revokePatient(user.id); sharingRevision += 1; return }
        sharingStatus = "Encerrando vínculo..."
        viewModelScope.launch {
            PatientInviteGateway.endPatientLink(getApplication())
                .onSuccess { cloudSharing = null; sharingStatus = "Vínculo encerrado. Seus registros pessoais permanecem na sua conta."; sharingRevision += 1 }
                .onFailure { sharingStatus = friendlyCloudError(it) }
        }
    }

    /** Recarrega os dados do paciente na nuvem apos um convite. */
    fun refreshAfterPatientInvite() {
        // Only cloud patients reload, so the new professional link and its cached profile appear
        // without signing in again.
        val user = currentUser ?: return
        if (!cloudSession || user.role != UserRole.PATIENT) return
        viewModelScope.launch { refreshCloudUserData(user) }
    }

    /**
     * Only approved psychologists see patients. In local sessions each call opens a data
     * repository per authorized patient and loads their check-ins and goals again; patients
     * without a stored profile are skipped.
     */
    fun linkedPatients(): List<ClinicianPatientView> {
        val user = currentUser ?: return emptyList()
        if (user.role != UserRole.PSYCHOLOGIST || user.professionalStatus != ProfessionalStatus.APPROVED) return emptyList()
        if (cloudSession) return cloudLinkedPatients
        val profiles = authRepository.allProfiles().associateBy { it.id }
        return sharingRepository.forProfessional(user.id).mapNotNull { auth ->
            val patient = profiles[auth.patientId] ?: return@mapNotNull null
            val data = LocalDataRepository(getApplication(), patient.id)
            ClinicianPatientView(patient, auth, data.loadCheckIns(), data.loadGoals())
        }
    }

    // The cloud actions that end patient links, reload the professional panel, share session
    // summaries and refresh account access.
    private suspend fun loadProfessionalPanel(user: LocalUser) {
        if (!cloudSession || currentUser?.id != user.id || user.professionalStatus != ProfessionalStatus.APPROVED) return
        val generation = ++professionalPanelGeneration
        professionalPanelLoading = true
        professionalPanelError = null
        val result = runCatching {
            requireNotNull(cloudRepository).linkedPatients(user.id)
        }
        if (generation != professionalPanelGeneration || !cloudSession || currentUser?.id != user.id) return
        professionalPanelLoading = false
        // Approval is checked again on the current user, because a profile refresh during the load
        // may have revoked it; the list is then emptied instead of filled.
        if (currentUser?.professionalStatus != ProfessionalStatus.APPROVED) {
            cloudLinkedPatients = emptyList()
            sharingRevision++
            return
        }
        result.onSuccess {
            cloudLinkedPatients = it
            sharingRevision++
        }
        result.onFailure {
            professionalPanelError = "Não foi possível atualizar os pacientes. Toque em Atualizar dados para tentar novamente."
            cloudNotice = "Não foi possível atualizar o painel agora."
        }
    }

    /**
     * Only cloud psychologists can end a link. On success the generation is bumped so an older
     * panel load in flight cannot put the removed patient back, and the patient is filtered out
     * locally without a reload.
     */
    fun endPatientRelationship(patientId: String) {
        if (currentUser?.role != UserRole.PSYCHOLOGIST || !cloudSession) return
        val professionalId = currentUser?.id ?: return
        viewModelScope.launch {
            val result = PatientInviteGateway.endPatientLink(getApplication<Application>(), patientId)
            if (result.isSuccess && cloudSession && currentUser?.id == professionalId) {
                professionalPanelGeneration++
                professionalPanelLoading = false
                professionalPanelError = null
                cloudLinkedPatients = cloudLinkedPatients.filterNot { it.profile.id == patientId }
                sharingRevision++
            }
            // Failures are shown through telehealthStatus, not through professionalPanelError.
            result.onFailure { telehealthStatus = friendlyCloudError(it) }
        }
    }

    fun refreshProfessionalPanel() {
        val user = currentUser ?: return
        if (cloudSession && user.role == UserRole.PSYCHOLOGIST && user.professionalStatus == ProfessionalStatus.APPROVED) {
            viewModelScope.launch { loadProfessionalPanel(user) }
        }
    }

    fun publishSessionSummary(summary: String) {
        val user = currentUser ?: return
        // Publishing runs only for a cloud patient whose authorization shares summaries; in every
        // other case the call does nothing and shows nothing.
        if (cloudSession && user.role == UserRole.PATIENT && cloudSharing?.shareSummary == true) {
            viewModelScope.launch {
                runCatching { cloudRepository?.publishSessionSummary(user.id, summary) }
                    .onSuccess { cloudNotice = "Resumo disponibilizado ao profissional autorizado." }
                    .onFailure { cloudNotice = "Não foi possível compartilhar o resumo agora." }
            }
        }
    }

    /**
     * Reloads the current profile from the cloud, for example to pick up a professional approval;
     * a null profile changes neither the user nor the notice.
     */
    fun refreshAccountAccess() {
        if (!cloudSession) return
        authBusy = true
        viewModelScope.launch {
            val result = runCatching { cloudRepository?.forceRefreshCurrentProfile() }
            result.onSuccess { profile ->
                if (profile != null) {
                    currentUser = profile
                    refreshCloudUserData(profile)
                    cloudNotice = if (profile.professionalStatus == ProfessionalStatus.APPROVED) {
                        "Aprovação confirmada. O perfil profissional foi liberado."
                    } else "Status atualizado."
                }
            }.onFailure { cloudNotice = "Não foi possível atualizar o status agora." }
            authBusy = false
        }
    }

    fun refreshAdminApplications() {
        val user = currentUser ?: return
        if (!cloudSession || !user.hasPermission(UserRole.ADMIN)) return
        viewModelScope.launch {
            adminStatus = "Atualizando solicitações..."
            // Audit and AI-usage loads run only after the applications load succeeds; the AI-usage
            // call sits outside runCatching, so its own failure handling decides what is stored.
            runCatching { cloudRepository?.loadProfessionalApplications().orEmpty() }
                .onSuccess {
                    adminApplications = it
                    // A failed audit load falls back to an empty list instead of failing the refresh.
                    adminAudit = runCatching { cloudRepository?.loadAdminAudit().orEmpty() }.getOrElse { emptyList() }
                    adminAiUsage = BackendAdminGateway.loadAiUsage(getApplication())
                    adminStatus = null
                }
                .onFailure { adminStatus = friendlyCloudError(it) }
        }
    }

    fun approveProfessional(uid: String, note: String = "") {
        val user = currentUser ?: return
        if (!cloudSession || !user.hasPermission(UserRole.ADMIN)) return
        viewModelScope.launch {
            adminStatus = "Aprovando profissional..."
            // The gateway returns null on success or an error text, which is shown instead of the
            // success message; the list is reloaded in both cases.
            val error = BackendAdminGateway.reviewProfessional(getApplication(), uid, true, note)
            adminStatus =
                error
                    ?: "Profissional aprovado. A pessoa precisará atualizar a sessão para receber as novas permissões."
            refreshAdminApplications()
        }
    }

    fun rejectProfessional(uid: String, note: String = "") {
        val user = currentUser ?: return
        if (!cloudSession || !user.hasPermission(UserRole.ADMIN)) return
        viewModelScope.launch {
            adminStatus = "Registrando decisão..."
            // Same flow as approval, with false as the decision.
            val error = BackendAdminGateway.reviewProfessional(getApplication(), uid, false, note)
            adminStatus = error ?: "Solicitação não aprovada."
            refreshAdminApplications()
        }
    }

    /**
     * Called only from init. A missing profile signs out without an error message, while an
     * exception signs out and shows one; in both cases cloudSession becomes false so later actions
     * take the local branch.
     */
    private suspend fun restoreCloudSession() {
        authBusy = true
        runCatching { cloudRepository?.loadCurrentProfile() }
            .onSuccess { profile ->
                if (profile == null) {
                    cloudRepository?.logout()
                    cloudSession = false
                    return@onSuccess
                }
                currentUser = profile
                openLocalCache(profile.id)
                // Onboarding is required only for patients who have not finished it, except demo
                // accounts in clinical test mode.
                val onboardingRequired = profile.role == UserRole.PATIENT && !(
                    BuildConfig.CLINICAL_TEST_MODE &&
                        profile.id.startsWith("demo-")
                    ) && !OnboardingStore.isDone(getApplication(), profile.id)
                onboardingDone = !onboardingRequired
                refreshCloudUserData(profile)
            }
            .onFailure {
                cloudRepository?.logout()
                cloudSession = false
                authError = "Não foi possível restaurar a sessão em nuvem."
            }
        authBusy = false
    }

    // Refreshes the signed-in user's cloud data according to the user's role.
    private suspend fun refreshCloudUserData(profile: LocalUser) {
        if (profile.role == UserRole.PATIENT) {
            val remoteCheckIns = runCatching { cloudRepository?.loadCheckIns(profile.id).orEmpty() }.getOrDefault(emptyList())
            val remoteGoals = runCatching { cloudRepository?.loadGoals(profile.id).orEmpty() }.getOrDefault(emptyList())
            // The remote lists replace the in-memory lists and are then written to the local
            // cache.
            checkIns = remoteCheckIns
            goals = remoteGoals
            dataRepository?.saveCheckIns(checkIns)
            dataRepository?.saveGoals(goals)
            cloudSharing = runCatching { cloudRepository?.currentSharing(profile.id) }.getOrNull()
            val professionalId = cloudSharing?.professionalId
            if (professionalId != null && !professionalId.isNullOrBlank()) {
                // Cache a minimal profile of the linked psychologist so it can be shown offline.
                cloudProfessionalProfiles[professionalId] = LocalUser(
                    id = professionalId,
                    name = cloudSharing?.professionalDisplayName.takeUnless { it.isNullOrBlank() } ?: "Psicólogo(a)",
                    email = "",
                    consentAt = 0L,
                    role = UserRole.PSYCHOLOGIST,
                    professionalCode = cloudSharing?.professionalCode.takeUnless { it.isNullOrBlank() },
                    professionalStatus = ProfessionalStatus.APPROVED,
                )
            }
        } else if (profile.role == UserRole.PSYCHOLOGIST && profile.professionalStatus == ProfessionalStatus.APPROVED) {
            loadProfessionalPanel(profile)
        } else if (profile.role == UserRole.ADMIN) {
            adminApplications = runCatching { cloudRepository?.loadProfessionalApplications().orEmpty() }.getOrDefault(emptyList())
            adminAudit = runCatching { cloudRepository?.loadAdminAudit().orEmpty() }.getOrDefault(emptyList())
            adminAiUsage = BackendAdminGateway.loadAiUsage(getApplication<Application>())
        } else {
            cloudLinkedPatients = emptyList()
        }
        // Every role, including the final else branch, registers the device for notifications and
        // bumps sharingRevision.
        NotificationGateway.registerCurrentDevice(getApplication<Application>())
        sharingRevision += 1
    }

    private fun openLocalUserData(userId: String) {
        openLocalCache(userId)
    }

    /**
     * Opens the per-user store and loads its check-ins and goals; an empty store gives empty
     * lists.
     */
    private fun openLocalCache(userId: String) {
        dataRepository = LocalDataRepository(getApplication(), userId)
        checkIns = dataRepository?.loadCheckIns() ?: emptyList()
        goals = dataRepository?.loadGoals() ?: emptyList()
    }

    // Maps a cloud failure to a user-facing message based on keywords in its text.
    private fun friendlyCloudError(error: Throwable): String {
        // Branches are tried in order and the first match wins. A message containing "network" and
        // "credential" maps to no connection, and "The password is invalid" maps to the
        // invalid-password text.
        val message = error.message.orEmpty().lowercase()
        return when {
            "password" in message && "invalid" in message -> "Senha inválida."
            "email" in message && ("already" in message || "use" in message) -> "Este e-mail já possui uma conta."
            "network" in message -> "Sem conexão com a internet."
            "credential" in message || "malformed" in message -> "E-mail ou senha incorretos."
            // Reached only when no keyword matched; other errors show their own message cut to 180
            // characters, or a generic cloud text when there is none.
            error is IllegalArgumentException -> error.message ?: "Confira os dados informados."
            else -> error.message?.take(180) ?: "Não foi possível concluir a operação em nuvem."
        }
    }
}
