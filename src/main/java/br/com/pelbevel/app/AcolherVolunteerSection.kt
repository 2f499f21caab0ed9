package br.com.pelbevel.app

import androidx.compose.runtime.Composable

/**
 * Acolher for volunteer psychologists (H2).
 */
@Composable
internal fun AcolherVolunteerSection(vm: ConsistenciaViewModel, user: LocalUser) {
    Unit
}
