/*
 * Immutable billing record for one appointment; money is kept as whole cents in Long, and the
 * three trailing timestamps default to 0L when omitted.
 */
package br.com.pelbevel.app

data class FinanceRecord(
    val appointmentId: String,
    val patientId: String,
    val patientName: String,
    val sessionDate: Long,
    val amountCents: Long,
    val amountReceivedCents: Long,
    val paymentMethod: String,
    val status: FinancePaymentStatus,
    val paymentReportedAt: Long = 0L,
    val paidConfirmedAt: Long = 0L,
    val updatedAt: Long = 0L,
)
