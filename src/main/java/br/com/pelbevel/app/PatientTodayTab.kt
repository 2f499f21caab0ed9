package br.com.pelbevel.app

import androidx.compose.runtime.Composable

/**
 * Patient tab Hoje.
 */
@Composable
internal fun PatientTodayTab(vm: ConsistenciaViewModel, user: LocalUser) {
    TabColumn(AppTab.TODAY.label) { GreetingText(user) }
}
