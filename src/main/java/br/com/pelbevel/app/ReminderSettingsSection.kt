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
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.core.content.ContextCompat

/** The daily check-in reminder: on or off, and its hour, through ReminderScheduler. */
@Composable
internal fun ReminderSettingsSection(user: LocalUser) {
    val context = LocalContext.current
    var enabled by remember(user.id) { mutableStateOf(ReminderScheduler.isEnabled(context, user.id)) }
    var hour by remember(user.id) { mutableStateOf(ReminderScheduler.hour(context, user.id)) }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    fun configure(on: Boolean, newHour: Int) {
        ReminderScheduler.configure(context, user.id, on, newHour)
        enabled = ReminderScheduler.isEnabled(context, user.id)
        hour = ReminderScheduler.hour(context, user.id)
        if (on && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) permission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
    Text("Lembrete diário de check-in", style = MaterialTheme.typography.titleMedium)
    Row(
        Modifier.fillMaxWidth().toggleable(enabled, role = Role.Switch, onValueChange = { configure(it, hour) }),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Lembrar todos os dias", Modifier.weight(1f))
        Switch(enabled, onCheckedChange = null)
    }
    if (enabled) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { configure(true, (hour + 23) % 24) }) { Text("−1 h") }
            Text("às %02d:00".format(hour))
            TextButton(onClick = { configure(true, (hour + 1) % 24) }) { Text("+1 h") }
        }
    }
}
