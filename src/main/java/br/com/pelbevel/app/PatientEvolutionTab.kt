package br.com.pelbevel.app

import androidx.compose.runtime.Composable

/**
 * Patient tab Evolução.
 */
@Composable
internal fun PatientEvolutionTab(vm: ConsistenciaViewModel, user: LocalUser) {
    TabColumn(AppTab.EVOLUTION.label) { GreetingText(user) }
}
