/*
 * Renders a full-width button that asks the view model to check the service connection, disabled
 * while a check is busy, with the latest status text shown beneath it.
 */
package br.com.pelbevel.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

private class CheckServiceConnectionAction(
    private val vm: ConsistenciaViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.checkServiceConnection()
    }
}

/** Checks whether the app's service answers, and shows the last result. */
@Composable
internal fun ServiceConnectionCheck(vm: ConsistenciaViewModel) {
    // Remembered per view model so recompositions reuse one callback instance.
    val check = remember(vm) { CheckServiceConnectionAction(vm) }
    OutlinedButton(onClick = check, enabled = !vm.serviceConnectionBusy, modifier = Modifier.fillMaxWidth()) {
        Text("Verificar conexão com o serviço")
    }
    // A null status shows no text.
    vm.serviceConnectionStatus?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
}
