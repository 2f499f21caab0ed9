/*
 * Holds one patient's telehealth request as an immutable value, so changing any field means making
 * a copy.
 */
package br.com.pelbevel.app

/**
 * Optional fields default to an empty string or 0L, which keeps unset values non-null.
 */
data class TelehealthRequest(
    val id: String,
    val patientId: String,
    val patientName: String = "",
    val requestedStartAt: Long,
    val durationMinutes: Int,
    val note: String = "",
    val status: String,
    val createdAt: Long,
    val updatedAt: Long = 0L,
    val type: String = "NEW",
    val appointmentId: String = "",
    val lastAvailabilityNoticeAt: Long = 0L,
    val waitlistId: String = "",
    val meetingUrl: String = "",
    val expiresAt: Long = 0L
)
