/*
 * Immutable time window that stores its start, end and duration in minutes as independent values.
 */
package br.com.pelbevel.app

data class TelehealthSlot(
    val startsAt: Long,
    val endsAt: Long,
    val durationMinutes: Int
)
