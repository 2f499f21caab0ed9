/*
 * Asks the end gateway to end treatment for the appointment and maps each result to dialog state.
 * Every branch clears the ending flag, and only success closes the dialog and leaves the room.
 */
package br.com.pelbevel.app

import android.content.Context
import androidx.compose.runtime.MutableState
import io.livekit.android.room.Room

/** Encerra o tratamento e, em caso de sucesso, desconecta da sala. */
internal suspend fun sessionEndTreatment(
    context: Context,
    appointment: TelehealthAppointment,
    room: Room,
    onTreatmentEnded: () -> Unit,
    isEndingTreatment: MutableState<Boolean>,
    showEndTreatmentDialog: MutableState<Boolean>,
    endTreatmentError: MutableState<String?>
) {
    val result = SessionEndGateway.endTreatment(context.applicationContext, appointment.id)
    when (result) {
        SessionEndResult.Success -> {
            isEndingTreatment.value = false
            showEndTreatmentDialog.value = false
            // The room disconnect is requested before the caller is told that treatment ended.
            SalaDisconnectController.disconnect(room)
            onTreatmentEnded()
        }
        // Refusals leave the dialog open and only set an error text.
        SessionEndResult.NotReady -> {
            isEndingTreatment.value = false
            endTreatmentError.value = "O horário da sessão ainda não começou."
        }
        SessionEndResult.PatientNeverJoined -> {
            isEndingTreatment.value = false
            endTreatmentError.value = "O paciente ainda não entrou nesta sessão. Use o fluxo de ausência quando aplicável."
        }
        is SessionEndResult.Failure -> {
            isEndingTreatment.value = false
            // The gateway's own message is shown as is.
            endTreatmentError.value = result.message
        }
    }
}
