/*
 * Describes one user row: identity, role, activity times, and counts of links, patients and
 * sessions.
 */
package br.com.pelbevel.app

/**
 * Every field from email onward defaults to an empty string or zero, so callers may pass only the
 * first ten.
 */
data class AdminUserSummary(
    val id: String,
    val name: String,
    val role: String,
    val crp: String,
    val createdAt: Long,
    val active: Boolean,
    val relatedCount: Int,
    val relatedLabel: String,
    val sessionCount: Int,
    val lastActivityAt: Long,
    val email: String = "",
    val activeLinksCount: Int = 0,
    val pendingLinksCount: Int = 0,
    val endedLinksCount: Int = 0,
    val patientsWithRecordCount: Int = 0,
    val upcomingSessionsCount: Int = 0,
    val completedSessionsCount: Int = 0,
    val patientsCount: Int = 0
)
