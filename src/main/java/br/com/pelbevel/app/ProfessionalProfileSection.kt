package br.com.pelbevel.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

/**
 * The psychologist's presentation: name, phone, approach and skills as patients see them,
 * the code patients link with, and the patient invite.
 */
@Composable
internal fun ProfessionalProfileSection(vm: ConsistenciaViewModel, user: LocalUser) {
    var name by remember(user.id) { mutableStateOf(user.name) }
    var phone by remember(user.id) { mutableStateOf(user.phoneNumber.orEmpty()) }
    var approach by remember(user.id) { mutableStateOf(user.professionalApproach) }
    var skills by remember(user.id) { mutableStateOf(user.professionalSkills.joinToString("\n")) }
    var saving by remember { mutableStateOf(false) }
    Text("Dados profissionais", style = MaterialTheme.typography.titleMedium)
    user.professionalCode?.takeIf { it.isNotBlank() }?.let { Text("Seu código profissional: $it") }
    OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Nome completo") }, singleLine = true)
    OutlinedTextField(phone, { phone = it }, Modifier.fillMaxWidth(), label = { Text("Celular/WhatsApp com DDD") }, singleLine = true)
    OutlinedTextField(approach, { approach = it }, Modifier.fillMaxWidth(), label = { Text("Abordagem") }, singleLine = true)
    OutlinedTextField(skills, { skills = it }, Modifier.fillMaxWidth(), label = { Text("Habilidades (uma por linha)") }, minLines = 3)
    Button(enabled = !saving, onClick = {
        saving = true
        vm.updateProfessionalProfile(name, phone, approach, skills) { saving = false }
    }) { Text("Salvar dados profissionais") }
    vm.accountStatus?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
    ProfessionalPresentationDetails(approach = user.professionalApproach, skills = user.professionalSkills)
    PatientInviteButton(user, enabled = vm.isCloudSession)
}
