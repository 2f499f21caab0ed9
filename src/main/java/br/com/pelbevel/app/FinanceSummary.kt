/*
 * Finance totals that default to zero; money fields are Long cents and percentages are Int, while
 * occupancyPercent alone is nullable and defaults to null.
 */
package br.com.pelbevel.app

data class FinanceSummary(
    val activePatients: Int = 0,
    val inactivePatients: Int = 0,
    val completedSessions: Int = 0,
    val expectedRevenueCents: Long = 0L,
    val receivedRevenueCents: Long = 0L,
    val receivableCents: Long = 0L,
    val overdueCents: Long = 0L,
    val expensesCents: Long = 0L,
    val resultCents: Long = 0L,
    val receivedPercent: Int = 0,
    val pendingPayments: Int = 0,
    val occupancyPercent: Int? = null,
)
