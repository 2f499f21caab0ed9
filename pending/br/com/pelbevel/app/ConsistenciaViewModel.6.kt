package br.com.pelbevel.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class ConsistenciaViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Starts false, so slot refreshes do nothing until this is set.
     */
    private var cloudSession = false

    fun refreshAvailableTelehealthSlots() {
        // Returns without fetching unless a cloud session is active and the current user is a
        // patient.
        if (!cloudSession || currentUser?.role != UserRole.PATIENT || "https://scheduling-api.example".isBlank()) return
        viewModelScope.launch {
            // A null reply becomes an empty list, which clears any slots shown before rather than
            // keeping them.
            val slots = BackendTelehealthGateway.listAvailableSlots(getApplication()) ?: emptyList()
            availableTelehealthSlots = slots
        }
    }

    fun saveProfessionalAvailability(availability: ProfessionalAvailability, onResult: (String) -> Unit = {}) {
        // Set before launching, so the progress text shows while the save is in flight.
        telehealthStatus = "Salvando disponibilidade..."
        viewModelScope.launch {
            val result = BackendTelehealthGateway.saveAvailability(getApplication(), availability)
            if (result == "ok") {
                // Only after an "ok" save is the backend copy reloaded, so the shown availability
                // reflects what the server stored; if that reload yields null, the submitted value
                // is kept instead.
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
            // Receives the raw result code, not the message, and is called for every outcome,
            // after the status text is set.
            onResult(result)
        }
    }

    fun requestTelehealth(startsAt: Long, durationMinutes: Int, note: String) {
        telehealthStatus = "Enviando solicitação..."
        viewModelScope.launch {
            val result = BackendTelehealthGateway.createRequest(getApplication(), startsAt, durationMinutes, note)
            telehealthStatus = when (result) {
                "ok" -> "Solicitação enviada ao psicólogo."
                "pending" -> "Você já possui uma solicitação aguardando resposta."
                "outside" -> "Escolha um dia e horário dentro da disponibilidade do psicólogo."
                "reserved" -> "Este horário acabou de ser solicitado por outro paciente. Escolha outro horário."
                else -> "Não foi possível enviar a solicitação agora."
            }
            // Runs on every outcome, so a slot reported as "reserved" drops out of the list and a
            // new pending request shows up.
            refreshTelehealthRequests(); refreshAvailableTelehealthSlots()
        }
    }

    fun joinTelehealthWaitlist(preferences: String) {
        telehealthStatus = "Entrando na lista de espera..."
        viewModelScope.launch {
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
            val closed = BackendTelehealthGateway.closeWaitlist(getApplication(), requestId)
            // This call reports only success or failure, so there is one failure message rather
            // than per-code ones.
            telehealthStatus = if (closed) "Paciente marcado como contatado." else "Não foi possível atualizar a lista de espera."
            refreshTelehealthRequests()
        }
    }

    fun offerWaitlistSlot(requestId: String, startsAt: Long, durationMinutes: Int, meetingUrl: String, note: String) {
        telehealthStatus = "Enviando oferta ao paciente..."
        viewModelScope.launch {
            val result = BackendTelehealthGateway.offerWaitlistSlot(getApplication(), requestId, startsAt, durationMinutes, meetingUrl, note)
            telehealthStatus = when (result) {
                "ok" -> "Horário oferecido. Aguardando resposta do paciente."; "exists" -> "Já existe uma oferta aguardando resposta deste paciente."; "conflict" -> "O horário não está mais disponível."; else -> "Não foi possível enviar a oferta."
            }
            refreshTelehealthRequests()
        }
    }
}
