/*
 * Orders check-ins newest first by passing the createdAt values to compareValues in swapped order.
 */
package br.com.pelbevel.app

import kotlin.comparisons.compareValues

class ConsistenciaViewModelDeleteCheckInComparator : Comparator<CheckIn> {
    override fun compare(a: CheckIn, b: CheckIn): Int = compareValues(b.createdAt, a.createdAt)
}
