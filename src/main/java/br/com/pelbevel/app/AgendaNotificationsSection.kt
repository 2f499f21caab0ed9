package br.com.pelbevel.app

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.core.content.ContextCompat

/**
 * Agenda notifications on/off: session reminders and agenda news on this device.
 */
@Composable
internal fun AgendaNotificationsSection(vm: ConsistenciaViewModel, user: LocalUser) {
    val context = LocalContext.current
    val setEnabled = remember(vm) { AgendaNotificationsEnabledSetter(vm) }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    val onChange = { enabled: Boolean ->
        // From Android 13 a notification needs the user's permission, asked when turning them on.
        if (enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) permission.launch(Manifest.permission.POST_NOTIFICATIONS)
        setEnabled(enabled)
    }
    Row(
        Modifier.fillMaxWidth().toggleable(vm.agendaNotificationsEnabled, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Notificações da agenda", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
        Switch(checked = vm.agendaNotificationsEnabled, onCheckedChange = null)
    }
    Text(
        "Lembretes 24 horas, 1 hora e 30 minutos antes das sessões confirmadas e avisos de novidades da agenda.",
        style = MaterialTheme.typography.bodySmall,
    )
    vm.agendaNotificationStatus?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
    if (vm.agendaNotificationsEnabled) {
        OutlinedButton(onClick = { AppointmentReminderScheduler.test(context) }) { Text("Testar notificação") }
    }
}
