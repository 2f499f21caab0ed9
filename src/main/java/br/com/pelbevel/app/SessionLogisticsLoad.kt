/*
 * Fetches this appointment's session logistics from the gateway and overwrites the caller's state
 * with whatever it returns.
 */
package br.com.pelbevel.app

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun sessionLogisticsLoad(
    context: Context,
    appointment: TelehealthAppointment,
    sessionLogistics: MutableState<SessionLogisticsState?>
) {
    sessionLogistics.value = SessionLogisticsGateway.get(context.applicationContext, appointment.id)
}
