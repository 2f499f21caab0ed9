/*
 * Hosts the patient's tabs and sends a pending destination to the right tab. AccountSection is the
 * shared signed-in header with sign-out.
 */
package br.com.pelbevel.app

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
 * The patient's area: one tab per AppTab.
 */
@Composable
internal fun PatientHomeScreen(vm: ConsistenciaViewModel, user: LocalUser, destination: String? = null, onDestinationHandled: () -> Unit = {}) {
    // Saveable, so the chosen tab survives configuration changes; it starts on TODAY.
    var tab by rememberSaveable { mutableStateOf(AppTab.TODAY) }
    // A notification's "AGENDA" destination opens the tab of the online sessions.
    LaunchedEffect(destination) {
        // A null destination means there is nothing to handle, and the callback is not called.
        if (destination == null) return@LaunchedEffect
        if (destination == "AGENDA") tab = AppTab.DIARY
        // Called for every non-null destination, including ones that change no tab, so each
        // destination is handled once.
        onDestinationHandled()
    }
    TabScaffold(AppTab.entries, tab, { tab = it }, { it.label }, { it.icon }) {
        when (tab) {
            AppTab.TODAY -> PatientTodayTab(vm, user)
            // The diary tab gets a callback that switches the tab here.
            AppTab.DIARY -> PatientDiaryTab(vm, user) { tab = it }
            AppTab.EVOLUTION -> PatientEvolutionTab(vm, user)
            AppTab.GOALS -> PatientGoalsTab(vm, user)
            AppTab.PROFILE -> PatientProfileTab(vm, user)
        }
    }
}

/** Who is signed in, any cloud notice, and sign-out: shared by the patient and psychologist areas. */
@Composable
internal fun AccountSection(vm: ConsistenciaViewModel, user: LocalUser) {
    Text(user.name, style = MaterialTheme.typography.titleMedium)
    Text(user.email)
    vm.cloudNotice?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
    // Disabled while an auth call is in progress, so sign-out cannot be started twice.
    OutlinedButton(enabled = !vm.authBusy, onClick = vm::logout) { Text("Sair") }
}
