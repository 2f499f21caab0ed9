package br.com.pelbevel.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The app's root: MainActivity hands it the pending notification destination and password-reset
 * action, each with the callback that clears it once handled.
 */
@Composable
internal fun ConsistenciaApp(
    notificationDestination: String?,
    onNotificationHandled: () -> Unit,
    passwordResetAction: PasswordResetAction?,
    onPasswordResetHandled: () -> Unit,
) {
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(Modifier.padding(24.dp)) {
            Text("Consistência", style = MaterialTheme.typography.headlineMedium)
        }
    }
}
