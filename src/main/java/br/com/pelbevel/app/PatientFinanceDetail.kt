/*
 * Carries one patient's finance summary: session value and payment methods, session counts,
 * received and pending totals, last payment time, and the finance records.
 */
package br.com.pelbevel.app

data class PatientFinanceDetail(
    val patientId: String,
    val patientName: String,
    val active: Boolean,
    val sessionValueCents: Long,
    val preferredPaymentMethod: String,
    val acceptedPaymentMethods: List<String>,
    val totalSessions: Int,
    val paidSessions: Int,
    val pendingSessions: Int,
    val totalReceivedCents: Long,
    val totalPendingCents: Long,
    val lastPaymentAt: Long,
    val records: List<FinanceRecord>,
)
