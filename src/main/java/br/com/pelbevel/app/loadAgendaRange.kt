/*
 * Loads the agenda month bounded by the pair's first and second values.
 */
package br.com.pelbevel.app

internal suspend fun loadAgendaRange(vm: ConsistenciaViewModel, range: Pair<Long, Long>) {
    vm.loadAgendaMonth(range.first, range.second)
}
