package br.com.pelbevel.app

import androidx.compose.runtime.Composable

/**
 * Psychologist tab Financeiro.
 */
@Composable
internal fun ProfessionalFinanceTab(vm: ConsistenciaViewModel, user: LocalUser) {
    TabColumn(ProfessionalTab.FINANCE.label) { FinancePanorama(vm, user) }
}
