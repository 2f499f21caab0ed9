/*
 * Refreshes professional panel and telehealth data once for cloud sessions, then updates the
 * shared time every minute until cancelled.
 */
package br.com.pelbevel.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun professionalOverviewRefresh(
    vm: ConsistenciaViewModel,
    now: MutableState<Long>,
) {
    if (vm.isCloudSession) {
        vm.refreshProfessionalPanel()
        vm.refreshTelehealthAppointments()
        vm.refreshTelehealthRequests()
    }
    while (true) {
        now.value = System.currentTimeMillis()
        delay(60_000)
    }
}
