/*
 * Holds one month's appointments, requests and logistics keyed by string, together with the
 * month's time bounds.
 */
package br.com.pelbevel.app

data class AgendaMonthSnapshot(
    val from: Long,
    val to: Long,
    val appointments: List<TelehealthAppointment>,
    val requests: List<TelehealthRequest>,
    val logistics: Map<String, SessionLogisticsState>
)
