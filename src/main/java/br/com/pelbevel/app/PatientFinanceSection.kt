package br.com.pelbevel.app

import androidx.compose.runtime.Composable

/**
 * The patient's own finance (E5).
 */
@Composable
internal fun PatientFinanceSection(vm: ConsistenciaViewModel, user: LocalUser) {
    Unit
}
