/*
 * Gathers the session value and payment methods, the next session's appointment, time, value and
 * payment status, the pix key and transfer bank details, and finance records.
 */
package br.com.pelbevel.app

data class PatientFinanceSelfView(
    val sessionValueCents: Long,
    val preferredPaymentMethod: String,
    val acceptedPaymentMethods: List<String>,
    val nextSessionAppointmentId: String,
    val nextSessionAt: Long,
    val nextSessionValueCents: Long,
    val nextSessionPaymentStatus: FinancePaymentStatus,
    val nextSessionPaymentMethod: String,
    val pixKey: String,
    val transferBank: String,
    val transferAgency: String,
    val transferAccount: String,
    val records: List<FinanceRecord>,
)
