/*
 * Runs two endless loops concurrently until the caller cancels: every 15 seconds it updates the
 * shared clock and refreshes today's session logistics, and every 60 seconds it reloads the agenda
 * range.
 */
package br.com.pelbevel.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun professionalAppointmentsRefresh(
    vm: ConsistenciaViewModel,
    clock: MutableState<Long>,
    range: Pair<Long, Long>,
) {
    coroutineScope {
        launch {
            while (true) {
                clock.value = System.currentTimeMillis()
                val todayKey = AgendaCalendar.date(clock.value)
                val todayStart = todayKey.atStartOfDay(AgendaCalendar.zone).toInstant().toEpochMilli()
                // The window spans 24 × 60 × 60,000 = 86,400,000 ms from midnight of the clock's
                // agenda date.
                vm.refreshSessionLogistics(todayStart, todayStart + 24 * 60 * 60_000L)
                delay(15_000)
            }
        }
        launch {
            while (true) {
                vm.loadAgendaMonth(range.first, range.second)
                delay(60_000)
            }
        }
    }
}
