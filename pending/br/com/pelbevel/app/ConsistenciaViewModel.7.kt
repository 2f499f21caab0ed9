package br.com.pelbevel.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class ConsistenciaViewModel(application: Application) : AndroidViewModel(application) {

    fun respondToTelehealthOffer(requestId: String, accept: Boolean) {
        var nextStatus = if (accept) "Aceitando horário..." else "Recusando horário..."
        setTelehealthStatus(nextStatus)
        viewModelScope.launch {
            val result = BackendTelehealthGateway.respondToOffer(getApplication(), requestId, accept)
            val afterResult = if (result == "ok") {
                if (accept) "Horário aceito e sessão confirmada." else "Horário recusado. Você permanece na lista de espera."
            } else if (result == "conflict") {
                "O horário expirou ou não está mais disponível."
            } else {
                "Não foi possível responder à oferta."
            }
            setTelehealthStatus(afterResult)
            refreshTelehealthRequests()
            if (result == "ok" && accept) {
                refreshTelehealthAppointments()
            }
        }
    }

    fun withdrawTelehealthOffer(requestId: String) {
        val afterResult = "Retirando oferta..."
        setTelehealthStatus(afterResult)
        viewModelScope.launch {
            val reason = BackendTelehealthGateway.withdrawOffer(getApplication(), requestId)
            val nr = if (reason == "ok") "Oferta retirada. O paciente permanece na lista de espera." else "Não foi possível retirar a oferta."
            setTelehealthStatus(nr)
            refreshTelehealthRequests()
        }
    }

    fun requestTelehealthReschedule(appointmentId: String, startsAt: Long, durationMinutes: Int, note: String) {
        setTelehealthStatus("Enviando pedido de reagendamento...")
        viewModelScope.launch {
            val reason =
                BackendTelehealthGateway.requestReschedule(
                    getApplication(),
                    appointmentId,
                    startsAt,
                    durationMinutes,
                    note)
            val text = when (reason) {
                "ok" -> "Pedido de reagendamento enviado. O horário atual continua confirmado até a resposta."
                "pending" -> "Você já possui uma solicitação aguardando resposta."
                "reserved" -> "Este horário acabou de ser solicitado. Escolha outro."
                "outside" -> "Escolha um horário disponível."
                else -> "Não foi possível solicitar o reagendamento."
            }
            setTelehealthStatus(text)
            refreshTelehealthRequests()
            refreshAvailableTelehealthSlots()
        }
    }

    // Revisa uma solicitação: aprovar confirma o agendamento, recusar rejeita-o.
    fun reviewTelehealthRequest(requestId: String, approve: Boolean, meetingUrl: String = "", startsAt: Long? = null, durationMinutes: Int? = null) {
        var text = if (approve) "Confirmando solicitação..." else "Recusando solicitação..."
        setTelehealthStatus(text)
        agendaMutation("request:$requestId") {
            val txtApprove = currentUser?.id
            val reviewed =
                BackendTelehealthGateway.reviewRequest(
                    getApplication(),
                    requestId,
                    approve,
                    meetingUrl,
                    startsAt,
                    durationMinutes)
            // Ignora o resultado se o utilizador mudou durante a operação.
            if (currentUser?.id != txtApprove) {
                return@agendaMutation
            }

            text = when (reviewed) {
                "ok" -> if (approve) "Agendamento confirmado." else "Agendamento recusado."
                "conflict" -> "Esse horário já está ocupado ou não está mais disponível."
                else -> "Não foi possível atualizar a solicitação."
            }
            setTelehealthStatus(text)
            refreshTelehealthRequests()
            if (reviewed == "ok" && approve) {
                refreshTelehealthAppointments()
            }
        }
    }

    fun cancelPendingTelehealthRequest(requestId: String) {
        setTelehealthStatus("Cancelando solicitação...")
        viewModelScope.launch {
            val deleted = BackendTelehealthGateway.cancelRequest(getApplication(), requestId)
            setTelehealthStatus(
                if (deleted) {
                    "Solicitação cancelada. O horário foi liberado."
                } else {
                    "Não foi possível cancelar a solicitação."
                }
            )
            refreshTelehealthRequests()
            if (deleted) {
                refreshAvailableTelehealthSlots()
            }
        }
    }

    fun scheduleTelehealth(patientId: String, startsAt: Long, durationMinutes: Int, meetingUrl: String) {
        setTelehealthStatus("Agendando sessão...")
        agendaMutation("schedule:$patientId") {
            val checkId = currentUser?.id
            val type = BackendTelehealthGateway.create(getApplication(), patientId, startsAt, durationMinutes, meetingUrl)
            // Ignora o resultado se o utilizador mudou durante a operação.
            if (currentUser?.id != checkId) {
                return@agendaMutation
            }

            setTelehealthStatus(
                if (type == "ok") {
                    "Sessão agendada com sucesso."
                } else if (type == "conflict") {
                    "Já existe uma sessão confirmada nesse horário."
                } else {
                    "Não foi possível agendar. Confira a data, o horário e o vínculo do paciente."
                }
            )
            if (type == "ok") {
                refreshTelehealthAppointments()
                refreshSessionLogistics()
                if (currentUser?.role == UserRole.PSYCHOLOGIST) {
                    refreshProfessionalPanel()
                }
            }
        }
    }

}
