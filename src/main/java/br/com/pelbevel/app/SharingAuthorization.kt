/*
 * Records which summary, trends and goals a patient shares with a professional; the display names
 * and code default to empty.
 */
package br.com.pelbevel.app

data class SharingAuthorization(
    val patientId: String,
    val professionalId: String,
    val shareSummary: Boolean,
    val shareTrends: Boolean,
    val shareGoals: Boolean,
    val createdAt: Long = System.currentTimeMillis(),
    val patientDisplayName: String = "",
    val professionalDisplayName: String = "",
    val professionalCode: String = ""
)
