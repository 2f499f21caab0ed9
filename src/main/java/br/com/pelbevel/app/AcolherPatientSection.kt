package br.com.pelbevel.app

import androidx.compose.runtime.Composable

/**
 * Acolher for patients (H1).
 */
@Composable
internal fun AcolherPatientSection(vm: ConsistenciaViewModel, user: LocalUser) {
    Unit
}
