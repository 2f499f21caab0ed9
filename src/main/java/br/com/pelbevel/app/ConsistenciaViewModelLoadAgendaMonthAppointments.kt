/*
 * Lists appointments in the range from the gateway; a null result is returned as is.
 */
package br.com.pelbevel.app

suspend fun ConsistenciaViewModel.loadAgendaMonthAppointments(
    from: Long,
    to: Long
): List<TelehealthAppointment>? = BackendTelehealthGateway.list(getApplication(), from, to)
