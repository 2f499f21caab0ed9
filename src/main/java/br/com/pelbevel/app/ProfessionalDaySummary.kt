/*
 * Session counts for a professional's day, plus the next appointment when there is one.
 */
package br.com.pelbevel.app

data class ProfessionalDaySummary(
    val sessions: Int,
    val completed: Int,
    val upcoming: Int,
    val nextAppointment: TelehealthAppointment?
)
