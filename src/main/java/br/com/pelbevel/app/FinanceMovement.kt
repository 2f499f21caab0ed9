/*
 * Puts receipts and expenses into one list of movements. Each has a date and a key, and the key's
 * prefix keeps receipt and expense ids apart.
 */
package br.com.pelbevel.app

internal sealed interface FinanceMovement {
    val key: String
    val date: Long

    data class Receipt(val record: FinanceRecord) : FinanceMovement {
        /**
         * The key comes from appointmentId, so two records for one appointment share a key.
         */
        override val key: String get() = "receipt:${record.appointmentId}"
        override val date: Long get() = record.sessionDate
    }

    data class Expense(val expense: FinanceExpense) : FinanceMovement {
        override val key: String get() = "expense:${expense.id}"
        override val date: Long get() = expense.date
    }
}
