package br.com.pelbevel.app

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class ConsistenciaViewModel(
    application: Application
) : AndroidViewModel(application) {

    fun sendAbsenceMessage(
        appointmentId: String,
        message: String,
        onResult: (Boolean) -> Unit
    ) {
        viewModelScope.launch {
            val sent = SessionLogisticsGateway.sendAbsenceMessage(
                getApplication(),
                appointmentId,
                message
            )
            // Refreshes run only after a successful send, and onResult is called after they
            // return.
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
            // A failed review leaves logistics state as it was.
            if (reviewed) refreshSessionLogistics()
            onResult(reviewed)
        }
    }

    fun checkConsistencyRoomStatus() {
        // The busy flag is set before launching, so repeated calls while a check is running return
        // at once instead of starting overlapping checks.
        if (consistencyRoomStatusBusy) return
        setConsistencyRoomStatusBusy(true)
        setConsistencyRoomStatus("Verificando a sala…")
        viewModelScope.launch {
            val message = when (val status = LiveKitRoomService.checkStatus(getApplication())) {
                LiveKitServiceStatus.Ready -> "Pronta para sessões confirmadas."
                LiveKitServiceStatus.NotConfigured -> "A sala está indisponível no momento."
                is LiveKitServiceStatus.Unavailable -> status.message
            }
            setConsistencyRoomStatus(message)
            setConsistencyRoomStatusBusy(false)
        }
    }

    fun clearAuthError() {
        setAuthError(null)
    }

    internal var agendaSnapshot by mutableStateOf<AgendaMonthSnapshot?>(null)
        private set

    var agendaLoading by mutableStateOf(false)
        private set

    var agendaLoadError by mutableStateOf<String?>(null)
        private set

    /**
     * Compose only sees a change when a new set is assigned, so keys must be added or removed by
     * replacing the whole set.
     */
    var agendaBusyKeys by mutableStateOf<Set<String>>(emptySet())
        private set

}
