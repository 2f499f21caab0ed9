/*
 * Orders telehealth slots by ascending startsAt, using the field's natural ordering.
 */
package br.com.pelbevel.app

internal class TelehealthSlotStartsAtComparator : Comparator<TelehealthSlot> {
    override fun compare(a: TelehealthSlot, b: TelehealthSlot): Int {
        return compareValues(a.startsAt, b.startsAt)
    }
}
