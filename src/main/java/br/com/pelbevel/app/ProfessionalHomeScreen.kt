package br.com.pelbevel.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The psychologist's area: while the application awaits approval, only its status and a refresh;
 * once approved, one tab per ProfessionalTab.
 */
@Composable
internal fun ProfessionalHomeScreen(vm: ConsistenciaViewModel, user: LocalUser, destination: String? = null, onDestinationHandled: () -> Unit = {}) {
    var tab by rememberSaveable { mutableStateOf(ProfessionalTab.OVERVIEW) }
    // A notification's "AGENDA" destination opens the Agenda tab.
    LaunchedEffect(destination) {
        if (destination == null) return@LaunchedEffect
        if (destination == "AGENDA") tab = ProfessionalTab.APPOINTMENTS
        onDestinationHandled()
    }
    if (user.professionalStatus != ProfessionalStatus.APPROVED) {
        Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Cadastro profissional", style = MaterialTheme.typography.headlineSmall)
            Text(
                if (user.professionalStatus == ProfessionalStatus.REJECTED) "Seu cadastro profissional não foi aprovado."
                else "Seu cadastro está em análise. Você será liberado(a) após a aprovação do CRP.",
            )
            Button(enabled = !vm.authBusy, onClick = vm::refreshAccountAccess) { Text("Atualizar acesso") }
            AccountSection(vm, user)
        }
        return
    }
    TabScaffold(ProfessionalTab.entries, tab, { tab = it }, { it.label }, { it.icon }) {
        when (tab) {
            ProfessionalTab.OVERVIEW -> ProfessionalOverviewTab(vm, user)
            ProfessionalTab.PATIENTS -> ProfessionalPatientsTab(vm, user)
            ProfessionalTab.APPOINTMENTS -> ProfessionalAgendaTab(vm, user)
            ProfessionalTab.FINANCE -> ProfessionalFinanceTab(vm, user)
            ProfessionalTab.PROFILE -> ProfessionalProfileTab(vm, user)
        }
    }
}
