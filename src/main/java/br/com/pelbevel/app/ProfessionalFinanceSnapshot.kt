/*
 * Groups a finance summary, settings, records and expenses into one value.
 */
package br.com.pelbevel.app

internal data class ProfessionalFinanceSnapshot(
    val summary: FinanceSummary,
    val settings: FinanceSettings,
    val records: List<FinanceRecord>,
    val expenses: List<FinanceExpense>
)
