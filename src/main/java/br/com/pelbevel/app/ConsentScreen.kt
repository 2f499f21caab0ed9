package br.com.pelbevel.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/**
 * Shown to a signed-in account whose consent is pending or older than the current version: both
 * consents are required to continue (acceptUpdatedConsent).
 */
@Composable
internal fun ConsentScreen(vm: ConsistenciaViewModel) {
    var acceptedTerms by rememberSaveable { mutableStateOf(false) }
    var dataProcessing by rememberSaveable { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Consentimento", style = MaterialTheme.typography.headlineSmall)
        Text("Para usar o Consistência, confirme os dois consentimentos abaixo.")
        ConsentRow(acceptedTerms, "Li e aceito os Termos de Uso e a Política de Privacidade.") { acceptedTerms = it }
        ConsentRow(dataProcessing, "Autorizo o tratamento dos meus dados de saúde para o funcionamento do aplicativo.") { dataProcessing = it }
        vm.authError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button(
            enabled = !vm.authBusy,
            modifier = Modifier.fillMaxWidth(),
            onClick = { vm.acceptUpdatedConsent(acceptedTerms, dataProcessing) },
        ) { Text("Continuar") }
        TextButton(modifier = Modifier.fillMaxWidth(), onClick = vm::logout) { Text("Sair") }
    }
}

@Composable
private fun ConsentRow(checked: Boolean, label: String, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().toggleable(checked, role = Role.Checkbox, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked, onCheckedChange = null)
        Text(label, Modifier.weight(1f))
    }
}
