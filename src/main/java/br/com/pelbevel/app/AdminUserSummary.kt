package br.com.pelbevel.app

/**
 * Per-user admin row; relatedCount is shown with its own relatedLabel text.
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
    val lastActivityAt: Long
)
