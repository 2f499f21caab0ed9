package br.com.pelbevel.app

import androidx.compose.runtime.Composable

/**
 * Psychologist tab Visão.
 */
@Composable
internal fun ProfessionalOverviewTab(vm: ConsistenciaViewModel, user: LocalUser) {
    TabColumn(ProfessionalTab.OVERVIEW.label) { GreetingText(user) }
}
