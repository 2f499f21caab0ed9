/*
 * A recorded expense whose amountCents holds the money as whole cents.
 */
package br.com.pelbevel.app

internal data class FinanceExpense(
    val id: String,
    val description: String,
    val category: String,
    val amountCents: Long,
    val date: Long
)
