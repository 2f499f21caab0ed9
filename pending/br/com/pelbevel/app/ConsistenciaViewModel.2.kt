package br.com.pelbevel.app

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class ConsistenciaViewModel(app: Application) : AndroidViewModel(app) {
    var consistencyRoomStatusBusy by mutableStateOf(false)
        private set

    var agendaNotificationsEnabled by mutableStateOf(false)
        private set
    var agendaNotificationStatus by mutableStateOf("")
        private set
    var serviceConnectionStatus by mutableStateOf("")
        private set
    var serviceConnectionBusy by mutableStateOf(false)
        private set

    /**
     * This is null when construction throws, which makes cloudAvailable false.
     */
    private val cloudRepository = runCatching { FirebaseCloudRepository() }.getOrNull()

    var activeConsistencyRoomAppointmentId by mutableStateOf<String?>(null)
        private set

    internal var sessionLogisticsByAppointmentId by mutableStateOf<Map<String, SessionLogisticsState>>(emptyMap())
        private set

    var lateToleranceMinutes by mutableStateOf(10)
        private set

    var sessionLogisticsStatus by mutableStateOf("")
        private set

    private var cloudSession = false

    val cloudAvailable get() = cloudRepository != null
    val isCloudSession get() = cloudSession

    fun openConsistencyRoom(appointmentId: String) {
        // A blank id leaves the room closed.
        activeConsistencyRoomAppointmentId = appointmentId.takeIf { it.isNotBlank() }
        if (activeConsistencyRoomAppointmentId != null && cloudSession) {
            ProductTelemetry.record(getApplication(), "consistency_room_opened")
        }
    }

    fun closeConsistencyRoom() {
        activeConsistencyRoomAppointmentId = null
    }

    private var logisticsRefreshing = false

    fun refreshSessionLogistics(from: Long? = null, to: Long? = null) {
        if (!cloudSession ||
            "https://agenda-api.example".isBlank() ||
            logisticsRefreshing
        ) return

        // Only one refresh runs at a time; a call made while one is running is dropped, not
        // queued. The flag is cleared in finally, so a failing load does not block later
        // refreshes.
        logisticsRefreshing = true
        // The user id is captured before the suspending load so that results arriving after a user
        // switch are discarded instead of applied to the new user.
        val operationUserId = currentUser?.id
        viewModelScope.launch {
            try {
                val loaded = SessionLogisticsGateway.list(getApplication(), from, to)
                if (loaded != null && currentUser?.id == operationUserId) {
                    // The loaded entries are merged in, overriding existing keys. Entries missing
                    // from the result are never removed here.
                    sessionLogisticsByAppointmentId = sessionLogisticsByAppointmentId + loaded
                    // The cached month is updated only when this load used exactly the current
                    // snapshot's range. The cache is keyed by the range start.
                    if (from != null &&
                        agendaSnapshot?.from == from &&
                        agendaSnapshot?.to == to
                    ) {
                        agendaSnapshot = agendaSnapshot?.copy(sessionLogistics = loaded)
                        agendaSnapshot?.let {
                            agendaCachedMonths = agendaCachedMonths + (it.from to it)
                        }
                    }
                }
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

    fun finalizeEndedSessionVisualState(appointmentId: String) {
        if (appointmentId.isBlank()) return
        // Removed explicitly because the refresh merge never drops stale entries.
        sessionLogisticsByAppointmentId = sessionLogisticsByAppointmentId - appointmentId
        refreshTelehealthAppointments()
        refreshSessionLogistics()
    }

    fun saveLateToleranceMinutes(minutes: Int, onResult: (Boolean) -> Unit = {}) {
        // The valid range is 0 to 120 inclusive. Out-of-range values report failure without
        // calling the gateway.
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
                refreshSessionLogistics()
            } else {
                sessionLogisticsStatus = "Não foi possível salvar a tolerância."
            }
            onResult(ok)
        }
    }

    fun endSessionByAbsence(appointmentId: String, onResult: (Boolean) -> Unit = {}) {
        sessionLogisticsStatus = "Encerrando sessão por ausência..."
        agendaMutation("appointment:$appointmentId") {
            val operationUserId = currentUser?.id
            val ok = SessionLogisticsGateway.endByAbsence(getApplication(), appointmentId)
            // If the user changed during the call, nothing is updated and onResult is never
            // invoked.
            if (currentUser?.id != operationUserId) return@agendaMutation
            sessionLogisticsStatus = if (ok) {
                "Sessão encerrada por ausência."
            } else {
                "Não foi possível encerrar a sessão."
            }
            if (ok) {
                refreshTelehealthAppointments()
                refreshSessionLogistics()
                if (currentUser?.role == UserRole.PSYCHOLOGIST) refreshProfessionalPanel()
            }
            onResult(ok)
        }
    }

    private var agendaCachedMonths: Map<Long, AgendaMonthSnapshot> = emptyMap()
}
