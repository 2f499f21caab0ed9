/*
 * Orders requests newest first, reversing ascending order by passing createdAt to compareValues in
 * swapped order.
 */
package br.com.pelbevel.app

import kotlin.comparisons.compareValues

class ConsistenciaViewModelLoadAgendaMonthRequestsComparator : Comparator<TelehealthRequest> {
    override fun compare(a: TelehealthRequest, b: TelehealthRequest): Int = compareValues(b.createdAt, a.createdAt)
}
