package br.com.pelbevel.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

// Telehealth actions: cancelling, rescheduling, confirming attendance, recording a session
// outcome and saving post-session feedback. The members used here but declared elsewhere
// in this class are:
//   fun getCurrentUser(): LocalUser?
//   private fun setTelehealthStatus(s: String)
//   private fun agendaMutation(key: String, block: suspend () -> Unit)
//   fun refreshTelehealthAppointments()
class ConsistenciaViewModel(application: Application) : AndroidViewModel(application) {

    /** Cancela a sessão online. */
    fun cancelTelehealth(appointmentId: String, reason: String) {
        setTelehealthStatus("Cancelando sessão...")
        // Cancel, reschedule and outcome recording all pass the same key for an appointment, so
        // agendaMutation receives them under one key.
        agendaMutation("appointment:$appointmentId") {
            // The user id is captured before the request so the result can be discarded if the
            // user changes meanwhile. Two null ids compare equal and still pass.
            val operationUserId = getCurrentUser()?.id
            val result = BackendTelehealthGateway.cancel(getApplication<Application>(), appointmentId, reason)
            // Ignore the result if the signed-in user changed while the request was running.
            if (getCurrentUser()?.id != operationUserId) return@agendaMutation
            setTelehealthStatus(
                when (result) {
                    "ok" -> "Sessão cancelada."
                    "deadline" -> "O prazo de cancelamento pelo aplicativo já terminou. Entre em contato com o psicólogo."
                    else -> "Não foi possível cancelar a sessão. Tente novamente."
                }
            )
            // Only "ok" reloads the list. "deadline" and any other code leave it as it was.
            if (result == "ok") refreshTelehealthAppointments()
        }
    }

    /** Reagenda a sessão online. */
    fun rescheduleTelehealth(
        appointmentId: String,
        startsAt: Long,
        durationMinutes: Int,
        meetingUrl: String
    ) {
        setTelehealthStatus("Reagendando sessão...")
        agendaMutation("appointment:$appointmentId") {
            val operationUserId = getCurrentUser()?.id
            val result = BackendTelehealthGateway.reschedule(
                getApplication<Application>(), appointmentId, startsAt, durationMinutes, meetingUrl
            )
            if (getCurrentUser()?.id != operationUserId) return@agendaMutation
            setTelehealthStatus(
                when (result) {
                    "ok" -> "Sessão reagendada."
                    "conflict" -> "Já existe uma sessão confirmada nesse horário."
                    else -> "Não foi possível reagendar. Confira os dados e tente novamente."
                }
            )
            // "conflict" and other codes keep the current list.
            if (result == "ok") refreshTelehealthAppointments()
        }
    }

    /** Registra a presença do paciente na sessão online. */
    fun confirmTelehealthAttendance(appointmentId: String) {
        setTelehealthStatus("Confirmando presença...")
        // Unlike cancel and reschedule, this is not keyed and has no user-change check, so its
        // status is always shown.
        viewModelScope.launch {
            val confirmed = BackendTelehealthGateway.confirmAttendance(getApplication<Application>(), appointmentId)
            setTelehealthStatus(
                if (confirmed) {
                    "Presença confirmada."
                } else {
                    "Não foi possível confirmar agora."
                }
            )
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
        setTelehealthStatus("Registrando resultado da sessão...")
        agendaMutation("appointment:$appointmentId") {
            val operationUserId = getCurrentUser()?.id
            // paymentStatus defaults to RECEIVABLE when attended and CANCELLED otherwise. A caller
            // can pass a value that disagrees with attended.
            val recorded = BackendTelehealthGateway.recordOutcome(
                getApplication<Application>(),
                appointmentId,
                attended,
                professionalNote,
                paymentStatus,
                amountReceivedCents
            )
            if (getCurrentUser()?.id != operationUserId) return@agendaMutation
            setTelehealthStatus(
                if (recorded) {
                    if (attended) "Sessão marcada como realizada e enviada ao Financeiro." else "Ausência do paciente registrada."
                } else {
                    "Não foi possível registrar o resultado da sessão."
                }
            )
            if (recorded) refreshTelehealthAppointments()
            // If the signed-in user changed, the block returns early and onResult is never called,
            // so callers must not rely on it firing.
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
        setTelehealthStatus("Salvando pós-sessão...")
        viewModelScope.launch {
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
            setTelehealthStatus(
                if (saved) {
                    "Registro pós-sessão concluído."
                } else {
                    "Não foi possível salvar o pós-sessão agora."
                }
            )
            if (saved) refreshTelehealthAppointments()
            // This is called on success and failure alike, because this path has no user-change
            // check.
            onResult(saved)
        }
    }
}
