/*
 * Fetches session logistics for the range, returning the gateway's map or null unchanged.
 */
package br.com.pelbevel.app

suspend fun ConsistenciaViewModel.loadAgendaMonthLogistics(
    from: Long,
    to: Long
): Map<String, SessionLogisticsState>? = SessionLogisticsGateway.list(getApplication(), from, to)
