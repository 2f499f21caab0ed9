/*
 * Holds one telehealth appointment's schedule, meeting link, status, payment and cancellation
 * details as an immutable data class. Optional timestamps default to 0L and optional text fields
 * to empty strings.
 */
package br.com.pelbevel.app

data class TelehealthAppointment(
    val id: String,
    val patientId: String,
    val patientName: String = "",
    val patientPhone: String = "",
    val startsAt: Long,
    val endsAt: Long,
    val meetingUrl: String,
    val status: String,
    val updatedAt: Long = 0L,
    val rescheduledAt: Long = 0L,
    val patientConfirmedAt: Long = 0L,
    val professionalNote: String = "",
    val cancellationReason: String = "",
    val cancelledByRole: String = "",
    val paymentStatus: String = "",
    val patientPostSessionFeedback: PatientPostSessionFeedback? = null,
)
