/*
 * Fetches telehealth requests for the range, returning the gateway's list or null unchanged.
 */
package br.com.pelbevel.app

suspend fun ConsistenciaViewModel.loadAgendaMonthRequests(
    from: Long,
    to: Long
): List<TelehealthRequest>? = BackendTelehealthGateway.listRequests(getApplication(), from, to)
