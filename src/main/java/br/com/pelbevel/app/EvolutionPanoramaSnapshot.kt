/*
 * Holds the window bounds, its sorted check-ins and its counts, and derives per-indicator series
 * from the records.
 */
package br.com.pelbevel.app

internal data class EvolutionPanoramaSnapshot(
    val from: Long,
    val to: Long,
    val records: List<CheckIn>,
    val completedSessions: Int,
    val activeGoals: Int,
    val activeDays: Int
) {
    /**
     * Skips records whose indicator value is null and keeps the time order.
     */
    fun points(indicator: EvolutionIndicator): List<EvolutionPoint> =
        records.mapNotNull { record ->
            indicator.value(record)?.let { EvolutionPoint(record.createdAt, it) }
        }

    /**
     * Returns null, not NaN, when no record has a value.
     */
    fun average(indicator: EvolutionIndicator): Double? =
        points(indicator).map { it.value }.takeIf { it.isNotEmpty() }?.average()
}
