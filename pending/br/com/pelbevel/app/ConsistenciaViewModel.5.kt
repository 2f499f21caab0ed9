package br.com.pelbevel.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class ConsistenciaViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Guards against overlapping appointment refreshes. It is cleared in the finally block, so
     * early returns inside the coroutine also release it.
     */
    private var appointmentsRefreshing = false
    private var requestsRefreshing = false
    private var cloudSession = false

    fun refreshTelehealthAppointments() {
        // A blank base URL means no server is configured (see checkServiceConnection), so the
        // refresh is skipped quietly.
        if (!cloudSession || "https://agenda-api.example".isBlank() || appointmentsRefreshing) return
        appointmentsRefreshing = true
        // Captured before launching so the result can be matched to the user who asked for it.
        val ownerId = currentUser?.id
        viewModelScope.launch {
            try {
                // A null result leaves the current agenda untouched.
                val loaded = BackendTelehealthGateway.list(getApplication()) ?: return@launch
                // Drop the result if another user signed in meanwhile.
                if (currentUser?.id != ownerId) return@launch
                // Keep the month's appointments the server did not return.
                val localOnly = agendaSnapshot?.appointments.orEmpty().filter { local ->
                    loaded.none { synced -> synced.id == local.id }
                }
                // Local-only entries are merged with the server list and the whole list is ordered
                // by id.
                setUpcomingAppointments((loaded + localOnly).sortedBy { it.id })
                // Reminders are synced from the server list only, not from the local-only entries.
                AppointmentReminderScheduler.sync(getApplication(), loaded)
                refreshSessionLogistics()
            } finally {
                appointmentsRefreshing = false
            }
        }
    }

    fun refreshTelehealthRequests() {
        if (!cloudSession || "https://agenda-api.example".isBlank() || requestsRefreshing) return
        requestsRefreshing = true
        val ownerId = currentUser?.id
        viewModelScope.launch {
            try {
                val loaded = BackendTelehealthGateway.listRequests(getApplication()) ?: return@launch
                // Drop the result if another user signed in meanwhile.
                if (currentUser?.id != ownerId) return@launch
                setTelehealthRequests(loaded)
            } finally {
                requestsRefreshing = false
            }
        }
    }

    fun updateAgendaNotificationsEnabled(enabled: Boolean) {
        setAgendaNotificationsEnabled(enabled)
        NotificationGateway.setAgendaNotificationsEnabled(getApplication(), enabled)
        // Reminders follow the local setting even when there is no cloud session.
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
        setAgendaNotificationStatus(baseStatus)
        if (!cloudSession) return
        // Replaces the local status until the server reply decides the final message.
        setAgendaNotificationStatus("Salvando preferência...")
        viewModelScope.launch {
            val saved = NotificationGateway.registerCurrentDevice(getApplication())
            setAgendaNotificationStatus(
                if (saved) baseStatus
                else "$baseStatus Sincronização com o servidor pendente."
            )
        }
    }

    fun checkServiceConnection() {
        if ("https://agenda-api.example".isBlank()) {
            setServiceConnectionStatus("Servidor não configurado nesta versão do aplicativo.")
            return
        }
        setServiceConnectionBusy(true)
        setServiceConnectionStatus("Verificando conexão...")
        viewModelScope.launch {
            val health = BackendHealthGateway.check()
            setServiceConnectionStatus(
                if (health.available) {
                    "Serviço disponível${health.version?.let { " • versão $it" } ?: ""}."
                } else {
                    "Serviço indisponível. Verifique a internet e tente novamente."
                }
            )
            setServiceConnectionBusy(false)
        }
    }

    fun refreshProfessionalAvailability() {
        if (!cloudSession || "https://agenda-api.example".isBlank()) return
        viewModelScope.launch {
            val loaded = BackendTelehealthGateway.loadAvailability(getApplication())
            setProfessionalAvailability(loaded)
        }
    }
}
