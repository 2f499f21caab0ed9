/*
 * Maps epoch-millisecond times to dates in one fixed zone, builds month ranges and Sunday-first
 * calendar grids, and turns an appointment plus its optional logistics into a status label and an
 * entry flag.
 */
package br.com.pelbevel.app

import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId

internal object AgendaCalendar {
    /**
     * Every conversion here uses this zone, never the device's own zone.
     */
    val zone: ZoneId = ZoneId.of("America/Sao_Paulo")

    fun date(millis: Long): LocalDate = Instant.ofEpochMilli(millis).atZone(zone).toLocalDate()

    /**
     * Returns a half-open [from, to) pair: midnight of the 1st up to midnight of the next month's
     * 1st.
     */
    fun range(month: YearMonth): Pair<Long, Long> {
        val from = month.atDay(1).atStartOfDay(zone).toInstant().toEpochMilli()
        val to = month.plusMonths(1).atDay(1).atStartOfDay(zone).toInstant().toEpochMilli()
        return from to to
    }

    fun cells(month: YearMonth): List<LocalDate> {
        val first = month.atDay(1)
        // Mod 7 maps Sunday to 0 and Monday to 1, so the grid starts on the Sunday on or before
        // the 1st.
        val start = first.minusDays((first.dayOfWeek.value % 7).toLong())
        // Rounds leading blanks plus month days up to whole weeks: a 31-day month starting
        // Wednesday gives (3+31+6)/7 = 5 rows, so 35 cells.
        val count = ((first.dayOfWeek.value % 7 + month.lengthOfMonth() + 6) / 7) * 7
        return List(count) { start.plusDays(it.toLong()) }
    }

    /**
     * Branch order sets precedence: final statuses come first, then unconfirmed ones, then the
     * time- and logistics-based labels.
     */
    fun status(appointment: TelehealthAppointment, logistics: SessionLogisticsState?, now: Long): String = when {
        appointment.status == "CANCELLED" -> "Cancelada"
        appointment.status == "COMPLETED" -> "Concluída"
        appointment.status == "NO_SHOW" -> if ((logistics?.absenceEndedAt ?: 0L) > 0L) "Encerrada por ausência" else "Não compareceu"
        appointment.status != "CONFIRMED" -> "Aguardando confirmação"
        now < appointment.startsAt -> if (appointment.rescheduledAt > 0L) "Reagendada" else "Confirmada"
        logistics?.effectiveStatus == "IN_SESSION" -> "Em atendimento"
        logistics?.effectiveStatus in setOf("LATE", "LATE_EXCEEDED") -> "Em atraso • ${logistics?.lateMinutes ?: 0} min"
        appointment.endsAt < now -> "Resultado pendente"
        else -> "Confirmada"
    }

    fun canEnter(appointment: TelehealthAppointment, logistics: SessionLogisticsState?, now: Long): Boolean =
        appointment.status == "CONFIRMED" && now >= appointment.startsAt && logistics?.roomAvailable == true
}
