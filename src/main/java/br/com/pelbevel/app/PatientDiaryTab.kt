package br.com.pelbevel.app

import androidx.compose.runtime.Composable

/**
 * Patient tab Sessão: the online sessions and the check-in history.
 */
@Composable
internal fun PatientDiaryTab(vm: ConsistenciaViewModel, user: LocalUser) {
    TabColumn(AppTab.DIARY.label) {
        PatientSessionsSection(vm, user)
    }
}
