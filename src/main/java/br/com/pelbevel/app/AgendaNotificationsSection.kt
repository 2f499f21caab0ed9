package br.com.pelbevel.app

import androidx.compose.runtime.Composable

/**
 * Agenda notifications on/off (E6).
 */
@Composable
internal fun AgendaNotificationsSection(vm: ConsistenciaViewModel, user: LocalUser) {
    Unit
}
