package br.com.pelbevel.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch

/**
 * Patient tab Hoje: the daily check-in, its reflection and sync status, and the assistant chat.
 */
@Composable
internal fun PatientTodayTab(vm: ConsistenciaViewModel, user: LocalUser) {
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val retry = remember(vm) { TodayRetryRecentCheckInSync(vm) }
    // A new key gives a fresh form after each saved check-in.
    var formKey by remember { mutableStateOf(0) }
    TabColumn(AppTab.TODAY.label) {
        GreetingText(user)
        Text("Como você está hoje?", style = MaterialTheme.typography.titleMedium)
        key(formKey) {
            CheckInForm(null, "Salvar check-in") { scores, note, smallAction ->
                vm.addCheckIn(scores[0], scores[1], scores[2], scores[3], scores[4], note, smallAction)
                formKey += 1
                scope.launch { showSavedFeedback(snackbar) }
            }
        }
        SnackbarHost(snackbar)
        CheckInSyncStatus(vm, retry)
        vm.checkIns.firstOrNull()?.let { CheckInCard(it) }
        if (vm.isAiProcessing) Text("Preparando uma reflexão...")
        ChatSection(vm)
    }
}
