/*
 * Choices for which movements to show, each with its Portuguese display label.
 */
package br.com.pelbevel.app

internal enum class FinanceMovementFilter(val label: String) {
    ALL("Todos"),
    RECEIPTS("Recebimentos"),
    EXPENSES("Despesas")
}
