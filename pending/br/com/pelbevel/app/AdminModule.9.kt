package br.com.pelbevel.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

private val AdminInk = Color(0xFF263B46)

private val AdminContainer = Color(0xFFE8EEF1)

@Composable
private fun AdminSystem(system: Map<String, String>) {
    // Each missing key falls back to a fixed Portuguese text, so no row is ever blank.
    AdminKeyValue("Versão do aplicativo", system["appVersion"] ?: "Não informada")
    AdminKeyValue("Ambiente", system["environment"] ?: "Não informado")
    AdminKeyValue("Autenticação", system["authentication"] ?: "Não disponível")
    AdminKeyValue("Banco", system["database"] ?: "Não disponível")
    AdminKeyValue("Notificações", system["notifications"] ?: "Não disponível")
    AdminKeyValue("Erros registrados", system["errors"] ?: "Não instrumentado")
    AdminKeyValue("Atualização", system["updatedAt"] ?: "Não disponível")
    // This note is always shown, whatever the "errors" entry holds.
    AdminNote("Crashlytics e Analytics ainda não estão integrados; portanto, nenhum dado é simulado.")
}

@Composable
private fun AdminMetricCard(metric: AdminMetric, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(18.dp),
        color = AdminContainer
    ) {
        Column(
            Modifier.padding(14.dp)
        ) {
            Text(
                metric.value.toString(),
                fontWeight = FontWeight.Bold,
                color = AdminInk,
                style = MaterialTheme.typography.headlineMedium
            )
            Text(
                metric.label,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

@Composable
private fun AdminNote(text: String) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = AdminContainer
    ) {
        Text(
            text,
            modifier = Modifier.padding(13.dp)
        )
    }
}

@Composable
private fun AdminKeyValue(label: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 7.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        // The weight lets the label take only the space the value leaves, so a long label wraps
        // instead of pushing the value off the row.
        Text(
            label,
            modifier = Modifier.weight(1f)
        )
        Text(
            value,
            color = AdminInk,
            fontWeight = FontWeight.Bold
        )
    }
    // Every row ends with a divider, including the last one.
    HorizontalDivider()
}

@Composable
private fun AdminRoleChip(text: String) {
    // The radius is larger than half of any chip height, so the corners are clamped and the chip
    // is drawn as a pill.
    Surface(
        shape = RoundedCornerShape(999.dp),
        color = Color(0xFFFDF1D4)
    ) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
            color = Color(0xFF94670A),
            style = MaterialTheme.typography.labelSmall
        )
    }
}

@Composable
private fun AdminEmpty(text: String) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = AdminContainer)
    ) {
        Text(
            text,
            modifier = Modifier.padding(14.dp),
            color = MutedText,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

@Composable
private fun AdminDetailChip(label: String, value: String) {
    Surface(
        shape = RoundedCornerShape(15.dp),
        color = AdminContainer
    ) {
        Column(modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)) {
            Text(label, color = MutedText, style = MaterialTheme.typography.labelSmall)
            Text(
                value,
                color = AdminInk,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

@Composable
private fun AdminRoleDialog(user: AdminUser, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    // The typed text is passed to onConfirm as entered. This dialog does not check it against the
    // listed profiles.
    TextDialog(
        title = "Alterar perfil",
        label = "USUARIO, SOCIO ou ADMIN",
        ok = "Salvar",
        onDismiss = onDismiss,
        onConfirm = onConfirm
    )
}

/**
 * Epoch milliseconds are shown in the device's default time zone with a 24-hour clock, so the same
 * value can show a different day or hour on devices in other zones.
 */
private fun Long.toDateTime(): String = Instant.ofEpochMilli(this)
.atZone(ZoneId.systemDefault())
.format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"))

/**
 * Uses the same zone rule as toDateTime, so a value near midnight can fall on a different day
 * depending on the device.
 */
private fun Long.toDate(): String = Instant.ofEpochMilli(this)
.atZone(ZoneId.systemDefault())
.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))

/**
 * Formats with one decimal in the pt-BR locale, so the separator is a comma and the value is
 * rounded: 12.34 gives "12,3".
 */
private fun Double.plain(): String = "%.1f".format(Locale("pt", "BR"), this).replace(".0", "")

private fun Double.km(): String = "${plain()} km"
