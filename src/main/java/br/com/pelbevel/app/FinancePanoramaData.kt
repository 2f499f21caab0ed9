/*
 * Derives what a finance panorama shows from a professional finance snapshot: period ranges and
 * pt-BR labels, a merged dated list of receipts and expenses, open receivables, and parsed expense
 * input.
 */
package br.com.pelbevel.app

import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.util.Locale

internal object FinancePanoramaData {
    private val locale = Locale.forLanguageTag("pt-BR")

    /**
     * Returns a start-inclusive, end-exclusive range from the month of now in AgendaCalendar.zone;
     * LAST_3_MONTHS spans the two prior months plus the current one.
     */
    fun bounds(period: FinancePeriod, now: Long): Pair<LocalDate, LocalDate> {
        val current = YearMonth.from(Instant.ofEpochMilli(now).atZone(AgendaCalendar.zone))
        return when (period) {
            FinancePeriod.CURRENT_MONTH -> current.atDay(1) to current.plusMonths(1).atDay(1)
            FinancePeriod.PREVIOUS_MONTH -> current.minusMonths(1).atDay(1) to current.atDay(1)
            FinancePeriod.LAST_3_MONTHS -> current.minusMonths(2).atDay(1) to current.plusMonths(1).atDay(1)
            FinancePeriod.YEAR -> LocalDate.of(current.year, 1, 1) to LocalDate.of(current.year + 1, 1, 1)
        }
    }

    /**
     * Because the end is exclusive, LAST_3_MONTHS steps back one day to name its last month; YEAR
     * shows just the year number.
     */
    fun periodLabel(period: FinancePeriod, now: Long): String {
        val (start, end) = bounds(period, now)
        val month = DateTimeFormatter.ofPattern("MMMM 'de' yyyy", locale)
        return when (period) {
            FinancePeriod.LAST_3_MONTHS -> "${start.format(month)} a ${end.minusDays(1).format(month)}"
            FinancePeriod.YEAR -> start.year.toString()
            else -> start.format(month)
        }
    }

    /**
     * Receipts are deduplicated by appointmentId and expenses by id, then sorted newest date first
     * with key breaking ties; status narrows receipts only when filter is RECEIPTS.
     */
    fun movements(
        snapshot: ProfessionalFinanceSnapshot,
        filter: FinanceMovementFilter,
        status: FinancePaymentStatus? = null
    ): List<FinanceMovement> = buildList {
        if (filter != FinanceMovementFilter.EXPENSES) {
            snapshot.records.distinctBy { it.appointmentId }
                .filter { status == null || filter != FinanceMovementFilter.RECEIPTS || it.status == status }
                .forEach { add(FinanceMovement.Receipt(it)) }
        }
        if (filter != FinanceMovementFilter.RECEIPTS) {
            snapshot.expenses.distinctBy { it.id }.forEach { add(FinanceMovement.Expense(it)) }
        }
    }.sortedWith(compareByDescending<FinanceMovement> { it.date }.thenBy { it.key })

    // Parses a BRL amount such as "1.234,56" into cents; null unless positive.
    fun expenseAmount(text: String) = text.trim().removePrefix("R$").trim()
        .takeIf { Regex("""(?:0|[1-9]\d*|[1-9]\d{0,2}(?:\.\d{3})+)(?:,\d{1,2})?""").matches(it) }
        ?.let { runCatching { BigDecimal(it.replace(".", "").replace(",", ".")).movePointRight(2).longValueExact() }.getOrNull() }
        ?.takeIf { it > 0 }

    /**
     * The strict resolver rejects impossible days such as 31/02; a valid date becomes epoch
     * milliseconds at that day's start in AgendaCalendar.zone, otherwise null.
     */
    fun expenseDate(text: String) = text.takeIf { Regex("""\d{2}/\d{2}/\d{4}""").matches(it) }?.runCatching {
        LocalDate.parse(this, DateTimeFormatter.ofPattern("dd/MM/uuuu").withResolverStyle(ResolverStyle.STRICT))
            .atStartOfDay(AgendaCalendar.zone).toInstant().toEpochMilli()
    }?.getOrNull()

    /**
     * Keeps one record per appointmentId whose status is still open, most recent session first;
     * PAID, EXEMPT and CANCELLED are left out.
     */
    fun receivableRecords(snapshot: ProfessionalFinanceSnapshot) = snapshot.records
        .distinctBy { it.appointmentId }
        .filter { it.status in setOf(FinancePaymentStatus.RECEIVABLE, FinancePaymentStatus.PAYMENT_REPORTED, FinancePaymentStatus.PARTIAL, FinancePaymentStatus.OVERDUE) }
        .sortedByDescending { it.sessionDate }
}
