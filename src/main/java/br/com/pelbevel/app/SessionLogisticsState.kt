/*
 * Holds one appointment's session logistics: its canonical and effective status, room and patient
 * presence, tolerance and lateness figures, absence details and review times, and the
 * professional's contact.
 */
package br.com.pelbevel.app

/**
 * As a data class, equality and copy cover all nineteen fields.
 */
data class SessionLogisticsState(
    val appointmentId: String,
    val canonicalStatus: String,
    val effectiveStatus: String,
    val roomAvailable: Boolean,
    val patientOnline: Boolean,
    val presenceKnown: Boolean,
    val toleranceMinutes: Int,
    val lateMinutes: Int,
    val toleranceRemainingSeconds: Long,
    val patientEnteredAt: Long,
    val absenceEndedAt: Long,
    val absenceDelayMinutes: Int,
    val absenceReason: String,
    val absenceJustificationStatus: String,
    val absencePatientMessage: String,
    val absenceMessageAt: Long,
    val absenceMessageReviewedAt: Long,
    val professionalName: String,
    val professionalPhone: String
)
