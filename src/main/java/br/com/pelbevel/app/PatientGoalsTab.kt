package br.com.pelbevel.app

import androidx.compose.runtime.Composable

/**
 * Patient tab Metas.
 */
@Composable
internal fun PatientGoalsTab(vm: ConsistenciaViewModel, user: LocalUser) {
    TabColumn(AppTab.GOALS.label) { GreetingText(user) }
}
