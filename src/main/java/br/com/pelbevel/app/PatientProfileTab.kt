package br.com.pelbevel.app

import androidx.compose.runtime.Composable

/**
 * Patient tab Perfil.
 */
@Composable
internal fun PatientProfileTab(vm: ConsistenciaViewModel, user: LocalUser) {
    TabColumn(AppTab.PROFILE.label) {
        AccountSection(vm, user)
        PatientProfilePhotoEditor(patientId = user.id, patientName = user.name)
        PatientProfileSection(vm, user)
        LinkProfessionalSection(vm, user)
        PatientFinanceSection(vm, user)
        AgendaNotificationsSection(vm, user)
        AcolherPatientSection(vm, user)
        PlatformProfileActions(vm, user)
        AccountDataSection(vm)
    }
}
