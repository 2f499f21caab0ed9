/*
 * Payment states of a finance record, each with its wire code and pt-BR label.
 */
package br.com.pelbevel.app

enum class FinancePaymentStatus(val wire: String, val label: String) {
    RECEIVABLE("RECEIVABLE", "A receber"),
    PAYMENT_REPORTED("PAYMENT_REPORTED", "Pagamento informado"),
    PAID("PAID", "Pago"),
    PARTIAL("PARTIAL", "Parcial"),
    OVERDUE("OVERDUE", "Vencido"),
    EXEMPT("EXEMPT", "Isento"),
    CANCELLED("CANCELLED", "Cancelado");
    /**
     * Unknown wire codes fall back to RECEIVABLE rather than failing.
     */
    companion object { fun fromWire(value: String) = entries.firstOrNull { it.wire == value } ?: RECEIVABLE }
}
