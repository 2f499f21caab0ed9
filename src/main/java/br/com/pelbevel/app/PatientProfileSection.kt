/*
 * Edits the patient's name, address and birth date, which are saved together, and the phone, which
 * is saved on its own, through the view model. The fields start from the user, and the status line
 * below shows the view model's result.
 */
package br.com.pelbevel.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

/**
 * The patient's own data: name, address and birth date, then the phone.
 */
@Composable
internal fun PatientProfileSection(vm: ConsistenciaViewModel, user: LocalUser) {
    // Keyed on the user id, so a different user resets every field. Missing optional values start
    // as empty text.
    var name by remember(user.id) { mutableStateOf(user.name) }
    var address by remember(user.id) { mutableStateOf(user.address.orEmpty()) }
    var birthDate by remember(user.id) { mutableStateOf(user.birthDate.orEmpty()) }
    var phone by remember(user.id) { mutableStateOf(user.phoneNumber.orEmpty()) }
    var saving by remember { mutableStateOf(false) }
    Text("Meus dados", style = MaterialTheme.typography.titleMedium)
    OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Nome completo") }, singleLine = true)
    OutlinedTextField(address, { address = it }, Modifier.fillMaxWidth(), label = { Text("Endereço") })
    OutlinedTextField(
        birthDate, { birthDate = it }, Modifier.fillMaxWidth(),
        label = { Text("Data de nascimento (DD/MM/AAAA)") }, singleLine = true,
    )
    // The flag disables the button until the view model calls back, so only one save runs at a
    // time. The birth date is sent exactly as typed.
    Button(enabled = !saving, onClick = {
        saving = true
        vm.updatePatientProfile(name, address, birthDate) { saving = false }
    }) { Text("Salvar informações") }
    OutlinedTextField(phone, { phone = it }, Modifier.fillMaxWidth(), label = { Text("Celular/WhatsApp com DDD") }, singleLine = true)
    // Has no busy flag, so each tap sends another update.
    OutlinedButton(onClick = { vm.updatePhoneNumber(phone) }) { Text("Salvar celular") }
    // Shows the view model's account status, if there is one, below both saves.
    vm.accountStatus?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
}
