package br.com.pelbevel.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private val AdminInk = Color(0xFF263B46)

// Content of the "help and feedback" card: picks a feedback type, shows the last status
// and, for admins, offers the admin entry point.
@Composable
private fun PlatformProfileActionsCard(
    vm: ConsistenciaViewModel,
    user: LocalUser,
    feedbackType: MutableState<String?>,
    feedbackStatus: MutableState<String?>
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Ajuda e feedback", fontWeight = FontWeight.SemiBold)
        Text("Envie um problema ou sugestão.", style = MaterialTheme.typography.bodySmall)
        // The type set here is what the confirm button sends; tapping the other button replaces
        // it.
        Button(
            onClick = { feedbackType.value = "PROBLEM" },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF9B3A3A))
        ) {
            Text("Relatar problema")
        }
        Button(
            onClick = { feedbackType.value = "SUGGESTION" },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF28776B))
        ) {
            Text("Enviar sugestão")
        }
        // The status stays on the card until the next send replaces it.
        feedbackStatus.value?.let { status ->
            Text(status, style = MaterialTheme.typography.bodySmall)
        }
        if (hasPermission(user, UserRole.ADMIN)) {
            Button(
                onClick = vm::enterAdminArea,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = AdminInk)
            ) {
                Text("Painel administrativo")
            }
        }
    }
}

// Confirm button of the feedback dialog; enabled once the description has at least 5 characters.
@Composable
private fun PlatformProfileActionsConfirmButton(
    scope: CoroutineScope,
    context: Context,
    description: MutableState<String>,
    feedbackType: MutableState<String?>,
    feedbackStatus: MutableState<String?>
) {
    TextButton(
        onClick = {
            val type = feedbackType.value ?: return@TextButton
            scope.launch {
                // The type was captured at click time, so a later change to feedbackType doesn't
                // alter this send. The type and text are cleared only after sendPlatformFeedback
                // returns, so the text survives until the send finishes.
                feedbackStatus.value = sendPlatformFeedback(context, type, description.value.trim())
                feedbackType.value = null
                description.value = ""
            }
        },
        enabled = description.value.trim().length >= 5
    ) {
        Text("Enviar")
    }
}

private fun adminDate(timestamp: Long): String {
    // Zero or negative timestamps mean "no date" and never reach the formatter. Others format in
    // the device's default time zone, e.g. 2024-03-05 14:07 local becomes "05/03/2024 14:07".
    return if (timestamp <= 0L) "Não disponível" else SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("pt", "BR")).format(Date(timestamp))
}

/**
 * Any value other than exactly "PSYCHOLOGIST", including empty or unknown roles, is labelled as a
 * patient.
 */
private fun adminRole(role: String): String = if (role == "PSYCHOLOGIST") "Psicólogo" else "Paciente"
