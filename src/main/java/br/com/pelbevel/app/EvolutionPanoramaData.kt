/*
 * Builds a thirty-day summary that ends at the given now, from check-ins, telehealth sessions and
 * goals. snapshot filters and counts the inputs, and label formats an average for display.
 */
package br.com.pelbevel.app

import java.time.Instant
import java.time.ZoneId
import java.util.Locale

internal object EvolutionPanoramaData {
    val zone: ZoneId = AgendaCalendar.zone

    // Thirty days in milliseconds.
    private const val Window = 30L * 24 * 60 * 60 * 1000

    fun snapshot(
        records: List<CheckIn>,
        sessions: List<TelehealthAppointment>,
        goals: List<Goal>,
        now: Long
    ): EvolutionPanoramaSnapshot {
        val from = now - Window
        // Both ends of the window are inclusive. Sorting by createdAt and then id keeps check-ins
        // with the same timestamp in a fixed order.
        val recent = records
            .filter { it.createdAt in from..now }
            .sortedWith(compareBy<CheckIn> { it.createdAt }.thenBy { it.id })
        // Sessions with the same id count once, and only COMPLETED sessions whose end falls inside
        // the window are counted.
        val completedSessions = sessions
            .distinctBy { it.id }
            .count { it.status == "COMPLETED" && it.endsAt in from..now }
        // Goals are not limited to the window.
        val activeGoals = goals.count { !it.completed }
        // Counts distinct local dates in zone, so three check-ins on one day give 1.
        val activeDays = recent
            .map { Instant.ofEpochMilli(it.createdAt).atZone(zone).toLocalDate() }
            .distinct()
            .size

        return EvolutionPanoramaSnapshot(
            from = from,
            to = now,
            records = recent,
            completedSessions = completedSessions,
            activeGoals = activeGoals,
            activeDays = activeDays
        )
    }

    /**
     * Uses a comma decimal with one digit, so 7.25 gives "7,3/10", and null gives "Sem registros".
     */
    fun label(value: Double?): String =
        value?.let { String.format(Locale.forLanguageTag("pt-BR"), "%.1f/10", it) } ?: "Sem registros"
}
