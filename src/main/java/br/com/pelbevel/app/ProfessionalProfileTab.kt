package br.com.pelbevel.app

import androidx.compose.runtime.Composable

/**
 * Psychologist tab Perfil.
 */
@Composable
internal fun ProfessionalProfileTab(vm: ConsistenciaViewModel, user: LocalUser) {
    TabColumn(ProfessionalTab.PROFILE.label) {
        AccountSection(vm, user)
        ProfessionalProfileSection(vm, user)
        AgendaNotificationsSection(vm, user)
        AcolherVolunteerSection(vm, user)
        PlatformProfileActions(vm, user)
        AccountDataSection(vm)
    }
}
