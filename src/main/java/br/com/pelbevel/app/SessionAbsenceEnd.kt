/*
 * Ends the appointment's session by absence through the logistics gateway. Only a saved result
 * closes the confirmation and reloads logistics, while the ending flag is reset either way.
 */
package br.com.pelbevel.app

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun sessionAbsenceEnd(
    context: Context,
    appointment: TelehealthAppointment,
    onLogisticsChanged: suspend () -> Unit,
    confirmAbsenceEnd: MutableState<Boolean>,
    isEndingAbsence: MutableState<Boolean>
) {
    val saved = SessionLogisticsGateway.endByAbsence(context.applicationContext, appointment.id)
    if (saved) {
        confirmAbsenceEnd.value = false
        onLogisticsChanged()
    }
    isEndingAbsence.value = false
}
