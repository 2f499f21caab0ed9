/*
 * A professional's bookable schedule: weekdays, start and end minutes, slot length, blocked and
 * extra dates, and notice hours defaulting to two.
 */
package br.com.pelbevel.app

data class ProfessionalAvailability(
    val weekdays: Set<Int>,
    val startMinutes: Int,
    val endMinutes: Int,
    val durationMinutes: Int,
    val blockedDates: Set<String> = emptySet(),
    val extraDates: Set<String> = emptySet(),
    val minimumAdvanceHours: Int = 2,
    val cancellationNoticeHours: Int = 2
)
