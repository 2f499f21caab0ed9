/*
 * Orders appointments earliest first by startsAt, the same comparison as the agenda-month
 * comparator.
 */
package br.com.pelbevel.app

import kotlin.comparisons.compareValues

class ConsistenciaViewModelRefreshTelehealthAppointmentsComparator : Comparator<TelehealthAppointment> {
    override fun compare(a: TelehealthAppointment, b: TelehealthAppointment): Int = compareValues(a.startsAt, b.startsAt)
}
