package br.com.pelbevel.app

import androidx.compose.runtime.Composable

/**
 * The patient's online sessions (E1-E4).
 */
@Composable
internal fun PatientSessionsSection(vm: ConsistenciaViewModel, user: LocalUser) {
    Unit
}
