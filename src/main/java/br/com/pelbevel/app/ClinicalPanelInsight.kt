/*
 * Holds the averages, trend labels, goal counts, signal and brief produced by
 * ClinicalPanelEngine.create; averages are null without recent records.
 */
package br.com.pelbevel.app

data class ClinicalPanelInsight(
    val recentCheckInCount: Int,
    val avgMood: Double?,
    val avgAnxiety: Double?,
    val avgEnergy: Double?,
    val moodDirection: String,
    val anxietyDirection: String,
    val energyDirection: String,
    val completedGoals: Int,
    val totalGoals: Int,
    val followUpSignal: String?,
    val lastRecordAt: Long?,
    val preSessionBrief: String
)
