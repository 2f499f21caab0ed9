/*
 * Plain JUnit tests, with no Android runner, for the pure functions of FinancePanoramaData: period
 * bounds and labels, the merged list of receipts and expenses, the open receivables, and the
 * parsing of typed amounts and dates. The builders vary only id, date and status.
 */
package br.com.pelbevel.app

import java.time.LocalDate
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules the Financeiro tab rests on: period bounds, movements and their filters, form parsing. */
class FinanceRulesTest {
    /**
     * Parses an ISO instant with its offset into epoch milliseconds, the same unit that
     * expenseDate returns.
     */
    private fun at(text: String) = ZonedDateTime.parse(text).toInstant().toEpochMilli()

    private fun record(id: String, date: Long, status: FinancePaymentStatus) =
        FinanceRecord(id, "p1", "Ana", date, 15000, 0, "", status)

    private fun expense(id: String, date: Long) = FinanceExpense(id, "Aluguel", "Sala", 80000, date)

    @Test
    fun periodBoundsAreHalfOpenMonthsInTheAgendaZone() {
        // 02:00 UTC on 1 March is still 28 February in São Paulo.
        val now = at("2026-03-01T02:00:00Z")
        assertEquals(LocalDate.of(2026, 2, 1) to LocalDate.of(2026, 3, 1), FinancePanoramaData.bounds(FinancePeriod.CURRENT_MONTH, now))
        val january = at("2026-01-15T12:00:00Z")
        // Bounds are half-open, ending on the first day of the next month. The previous month of
        // January is December 2025, the last three months run from November through January and
        // end on 1 February, and the year ends on 1 January 2027.
        assertEquals(LocalDate.of(2025, 12, 1) to LocalDate.of(2026, 1, 1), FinancePanoramaData.bounds(FinancePeriod.PREVIOUS_MONTH, january))
        assertEquals(LocalDate.of(2025, 11, 1) to LocalDate.of(2026, 2, 1), FinancePanoramaData.bounds(FinancePeriod.LAST_3_MONTHS, january))
        assertEquals(LocalDate.of(2026, 1, 1) to LocalDate.of(2027, 1, 1), FinancePanoramaData.bounds(FinancePeriod.YEAR, january))
        val may = at("2026-05-20T12:00:00Z")
        // The current month counts as one of the three, so the range ending in May starts in
        // March.
        assertEquals("março de 2026 a maio de 2026", FinancePanoramaData.periodLabel(FinancePeriod.LAST_3_MONTHS, may))
        assertEquals("abril de 2026", FinancePanoramaData.periodLabel(FinancePeriod.PREVIOUS_MONTH, may))
        assertEquals("2026", FinancePanoramaData.periodLabel(FinancePeriod.YEAR, may))
    }

    @Test
    fun movementsAreNewestFirstWithoutRepeatsAndTheStatusNarrowsReceiptsOnly() {
        val snapshot = ProfessionalFinanceSnapshot(
            FinanceSummary(), FinanceSettings(),
            listOf(
                record("a1", 1_000, FinancePaymentStatus.PAID),
                record("a2", 3_000, FinancePaymentStatus.RECEIVABLE),
                record("a1", 9_000, FinancePaymentStatus.OVERDUE),
            ),
            listOf(expense("e1", 2_000), expense("e1", 2_000)),
        )
        // a1 appears twice, dated 1000 and 9000; a single receipt:a1 is kept and it sorts after
        // the expense dated 2000, so the first, PAID copy is the one kept. The duplicate e1
        // collapses too, and with ALL the status does not remove the receivable a2.
        assertEquals(
            listOf("receipt:a2", "expense:e1", "receipt:a1"),
            FinancePanoramaData.movements(snapshot, FinanceMovementFilter.ALL, FinancePaymentStatus.PAID).map { it.key },
        )
        // With RECEIPTS the status narrows the list to PAID, which leaves a1's first copy.
        assertEquals(
            listOf("receipt:a1"),
            FinancePanoramaData.movements(snapshot, FinanceMovementFilter.RECEIPTS, FinancePaymentStatus.PAID).map { it.key },
        )
        // With EXPENSES the status has no effect.
        assertEquals(
            listOf("expense:e1"),
            FinancePanoramaData.movements(snapshot, FinanceMovementFilter.EXPENSES, FinancePaymentStatus.PAID).map { it.key },
        )
    }

    @Test
    fun receivableRecordsLeaveOutSettledSessionsNewestFirst() {
        val snapshot = ProfessionalFinanceSnapshot(
            FinanceSummary(), FinanceSettings(),
            FinancePaymentStatus.entries.mapIndexed { index, status -> record(status.wire, index * 1_000L, status) },
            emptyList(),
        )
        // Statuses missing from this list, PAID among them, are left out, and the rest come back
        // newest first, which is the reverse of their enum order.
        assertEquals(
            listOf(FinancePaymentStatus.OVERDUE, FinancePaymentStatus.PARTIAL, FinancePaymentStatus.PAYMENT_REPORTED, FinancePaymentStatus.RECEIVABLE),
            FinancePanoramaData.receivableRecords(snapshot).map { it.status },
        )
    }

    @Test
    fun amountsAndDatesAreReadAsTyped() {
        // Amounts come back in cents: "R$ 1.234,56" has a prefix and a thousands dot and gives
        // 123456, a bare 80 gives 8000, and "12345,6" with one decimal digit gives 1234560.
        assertEquals(123456L, FinancePanoramaData.expenseAmount("R$ 1.234,56"))
        assertEquals(8000L, FinancePanoramaData.expenseAmount(" 80 "))
        assertEquals(1234560L, FinancePanoramaData.expenseAmount("12345,6"))
        // Zero, three decimals, a dot as decimal mark, a leading zero, a minus sign, letters and
        // empty input all give null; each input is also the assertion message.
        listOf("0", "0,00", "12,345", "1.23", "01,00", "-5", "abc", "").forEach { assertNull(it, FinancePanoramaData.expenseAmount(it)) }

        // A date is midnight at -03:00, and day, month and a four-digit year must be zero-padded
        // and slash-separated.
        assertEquals(at("2026-03-05T00:00:00-03:00"), FinancePanoramaData.expenseDate("05/03/2026"))
        listOf("31/02/2026", "5/3/2026", "2026-03-05", "05/03/26").forEach { assertNull(it, FinancePanoramaData.expenseDate(it)) }
    }
}
