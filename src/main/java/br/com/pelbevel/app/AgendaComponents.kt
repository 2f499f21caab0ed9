/*
 * Draws the agenda's month grid and session cards in Compose and maps status strings to colors
 * shared by both. agendaStatusColor turns each status label into a color, which tints the
 * calendar's day dots and each session card's badge and header. AgendaMonthCalendar does not keep
 * the displayed month or the selected day itself: it reports taps through onMonth and onDay, and
 * the caller must pass the new month or day back in. AgendaSessionCard keeps only its
 * overflow-menu and details toggles locally and hands every action back to the caller.
 */
package br.com.pelbevel.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Fixed palette used across the agenda; the confirmed color also serves as the default for unknown
 * statuses, the selected-day fill, the today ring and the primary button.
 */
val AgendaConfirmedColor = Color(0xFF347E76)
val AgendaWaitingColor = Color(0xFF719D92)
val AgendaLateColor = Color(0xFFAD6D28)
val AgendaBusyColor = Color(0xFFAE6266)
val AgendaUnavailableColor = Color(0xFF8C9BA4)

/**
 * Exact labels are matched first, and "Em atraso" is matched by prefix so any suffix still maps to
 * the late color, for example "Em atraso 10 min". Any label not listed, including "Livre", falls
 * to the confirmed color, so a misspelled status never fails; it only shows in the default tint.
 */
fun agendaStatusColor(status: String): Color = when {
    status == "Livre" -> AgendaConfirmedColor
    status == "Ocupado" -> AgendaBusyColor
    status == "Sem atendimento" -> AgendaUnavailableColor
    status.startsWith("Em atraso") -> AgendaLateColor
    // The three labels for ended or missed sessions share one muted color that has no named
    // constant.
    status == "Cancelada" || status == "Não compareceu" || status == "Encerrada por ausência" -> Color(0xFF8A6E73)
    status == "Aguardando confirmação" || status == "Resultado pendente" -> AgendaWaitingColor
    else -> AgendaConfirmedColor
}

/**
 * Stateless month view: month and selectedDay come from the caller, and the arrows and day taps
 * only invoke the callbacks. indicators holds status labels per day and drives the dots and the
 * spoken state. blockedDates holds ISO day strings, and dayColors optionally tints individual
 * days.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AgendaMonthCalendar(
    month: YearMonth,
    today: LocalDate,
    selectedDay: LocalDate?,
    indicators: Map<LocalDate, List<String>>,
    blockedDates: Set<String>,
    onMonth: (YearMonth) -> Unit,
    onDay: (LocalDate) -> Unit,
    legend: List<Pair<String, Color>> = listOf(
        "Confirmada" to AgendaConfirmedColor,
        "Aguardando" to AgendaWaitingColor,
        "Bloqueio" to AgendaUnavailableColor,
    ),
    dayColors: Map<LocalDate, Color> = emptyMap(),
) {
    // Built on every recomposition; pt-BR controls the month names in the title and in each day's
    // spoken description.
    val locale = Locale.forLanguageTag("pt-BR")
    Surface(
        shape = RoundedCornerShape(22.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(0.5.dp, MaterialTheme.colorScheme.outlineVariant.copy(.3f)),
    ) {
        Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { onMonth(month.minusMonths(1)) }, content = AgendaComponentsContent.previousMonthIcon)
                // The month name can come out lowercase for this locale, so only the first
                // character is title-cased, which leaves the year untouched.
                val title = month.format(DateTimeFormatter.ofPattern("MMMM yyyy", locale)).replaceFirstChar { it.titlecase(locale) }
                Text(title, Modifier.weight(1f).semantics { heading() }, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, style = MaterialTheme.typography.titleMedium)
                IconButton(onClick = { onMonth(month.plusMonths(1)) }, content = AgendaComponentsContent.nextMonthIcon)
            }
            // Fixed Sunday-first header; the grid rows below line up with it only if
            // AgendaCalendar.cells lists days in the same Sunday-to-Saturday order.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                listOf("Dom", "Seg", "Ter", "Qua", "Qui", "Sex", "Sáb").forEach { day ->
                    Text(day, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, style = MaterialTheme.typography.labelSmall)
                }
            }
            // Each chunk of seven cells becomes one week row. Days from neighbouring months are
            // still drawn and clickable, only dimmed.
            for (week in AgendaCalendar.cells(month).chunked(7)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    for (day in week) {
                        val selected = selectedDay == day
                        val isToday = today == day
                        val current = YearMonth.from(day) == month
                        // Duplicates are removed so a day with two "Livre" entries gets one dot
                        // and says "Livre" once.
                        val own = indicators[day].orEmpty().distinct()
                        // blockedDates is keyed by LocalDate.toString(), the ISO yyyy-MM-dd form,
                        // so the caller's strings must use exactly that format to match.
                        val blocked = day.toString() in blockedDates
                        // A selected day gets its dayColors entry at full strength, or the
                        // confirmed color if it has none. An unselected day gets that entry at 12%
                        // alpha, or stays transparent.
                        val background = if (selected) dayColors[day] ?: AgendaConfirmedColor else dayColors[day]?.copy(alpha = .12f) ?: Color.Transparent
                        // Today is marked only by a ring, so it stays distinguishable when it is
                        // also selected.
                        val border = if (isToday) BorderStroke(1.dp, AgendaConfirmedColor) else null
                        Box(Modifier.weight(1f).height(48.dp), contentAlignment = Alignment.Center) {
                            Surface(
                                Modifier
                                    .fillMaxSize()
                                    .padding(2.dp)
                                    .semantics {
                                        // Screen readers hear the full date in pt-BR rather than
                                        // the bare day number.
                                        contentDescription = day.format(DateTimeFormatter.ofPattern("dd 'de' MMMM yyyy", locale))
                                        this.selected = selected
                                        // Joins the markers in order. For example, today, blocked
                                        // and own = ["Livre", "Ocupado"] give "Hoje, Bloqueado,
                                        // Livre, Ocupado", and a plain day gives an empty string.
                                        stateDescription = (listOfNotNull(if (isToday) "Hoje" else null, if (blocked) "Bloqueado" else null) + own).joinToString(", ")
                                    }
                                    .clickable { onDay(day) },
                                shape = CircleShape,
                                color = background,
                                border = border,
                            ) {
                                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                                    // White text sits on the solid selected fill. Days outside the
                                    // shown month are faded to 40% alpha, and today or the
                                    // selected day is bold.
                                    Text(day.dayOfMonth.toString(), color = if (selected) Color.White else if (!current) MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = .4f) else MaterialTheme.colorScheme.onSurface, fontWeight = if (isToday || selected) FontWeight.Bold else FontWeight.Normal, style = MaterialTheme.typography.bodyMedium)
                                    Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
                                        // Shows at most three dots. Status dots come first and the
                                        // blocked dot is appended, so with three statuses and a
                                        // block the blocked dot is cut off; with one status and a
                                        // block you get two dots. On a selected day every dot
                                        // turns white to stay visible on the fill.
                                        val dots = (own.take(3).map(::agendaStatusColor) + if (blocked) listOf(AgendaUnavailableColor) else emptyList()).take(3)
                                        dots.forEach { color -> Surface(Modifier.size(4.dp), CircleShape, color = if (selected) Color.White else color, content = AgendaComponentsContent.emptyDayDot) }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The legend is supplied by the caller and is not checked against the colors actually
            // used in the grid, so the two must be kept in step by hand.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                legend.forEach { (label, color) ->
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        Surface(Modifier.size(6.dp), CircleShape, color = color, content = AgendaComponentsContent.emptyLegendDot)
                        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }
    }
}

/**
 * Card for one session: date badge, time range, patient, status pill, primary action and
 * collapsible details. busy disables every control and swaps the button label. actions fills the
 * overflow menu, which is hidden entirely when the list is empty.
 */
@Composable
fun AgendaSessionCard(
    entryKey: String,
    patientId: String,
    patientName: String,
    startsAt: Long,
    endsAt: Long,
    status: String,
    typeLabel: String,
    actionLabel: String,
    busy: Boolean = false,
    onAction: () -> Unit,
    actions: List<Pair<String, () -> Unit>> = emptyList(),
    details: @Composable ColumnScope.() -> Unit = AgendaComponentsContent.noDetails,
) {
    // Keyed by entryKey so that when a slot is reused for another entry, its menu and details
    // start closed instead of carrying over the previous entry's state.
    var menu by remember(entryKey) { mutableStateOf(false) }
    var detailed by remember(entryKey) { mutableStateOf(false) }
    // Epoch millis are converted in AgendaCalendar.zone so the card shows the same wall-clock day
    // and time as the calendar grid.
    val start = Instant.ofEpochMilli(startsAt).atZone(AgendaCalendar.zone)
    val end = Instant.ofEpochMilli(endsAt).atZone(AgendaCalendar.zone)
    val locale = Locale.forLanguageTag("pt-BR")
    val color = agendaStatusColor(status)
    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(20.dp), MaterialTheme.colorScheme.surface, border = BorderStroke(.5.dp, MaterialTheme.colorScheme.outlineVariant.copy(.3f))) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Surface(shape = RoundedCornerShape(14.dp), color = color.copy(alpha = .08f)) {
                    Column(Modifier.padding(horizontal = 10.dp, vertical = 8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(start.format(DateTimeFormatter.ofPattern("EEE", locale)).uppercase(locale), style = MaterialTheme.typography.labelSmall)
                        Text(start.dayOfMonth.toString(), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                        Text(start.format(DateTimeFormatter.ofPattern("MMM", locale)).uppercase(locale), style = MaterialTheme.typography.labelSmall)
                    }
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    // Times use a 24-hour pattern with no locale, so only the digits vary with the
                    // input.
                    Text("${start.format(DateTimeFormatter.ofPattern("HH:mm"))} – ${end.format(DateTimeFormatter.ofPattern("HH:mm"))}", style = MaterialTheme.typography.labelLarge)
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        SecurePatientAvatar(patientId, patientName, Modifier.size(30.dp))
                        Text(patientName, Modifier.weight(1f), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    }
                    Text(typeLabel, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
                if (actions.isNotEmpty()) {
                    Box(contentAlignment = Alignment.TopStart) {
                        IconButton(onClick = { menu = true }, enabled = !busy) { Icon(Icons.Default.MoreVert, "Opções da sessão de $patientName") }
                        // Each item closes the menu before running its action, so a slow action
                        // never leaves the menu open. Items are also disabled while busy, in case
                        // the menu was opened before a save began.
                        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) { actions.forEach { (label, action) -> DropdownMenuItem(text = { Text(label) }, onClick = { menu = false; action() }, enabled = !busy) } }
                    }
                }
            }
            // The status pill uses the same color as the badge at a slightly stronger tint, and
            // the same label decides both.
            Surface(shape = RoundedCornerShape(30.dp), color = color.copy(alpha = .12f)) {
                Text("● $status", Modifier.padding(horizontal = 10.dp, vertical = 4.dp), color = color, style = MaterialTheme.typography.labelMedium)
            }
            // Always uses the confirmed color, whatever the status, and is disabled while busy to
            // prevent a second submit.
            Button(onClick = onAction, Modifier.fillMaxWidth(), enabled = !busy, shape = RoundedCornerShape(14.dp), colors = ButtonDefaults.buttonColors(containerColor = AgendaConfirmedColor)) {
                Text(if (busy) "Salvando…" else actionLabel)
            }
            // The details slot is composed only while expanded, so its content is not built at all
            // when collapsed.
            TextButton(onClick = { detailed = !detailed }, Modifier.fillMaxWidth()) { Text(if (detailed) "Recolher detalhes" else "Ver detalhes") }
            if (detailed) details()
        }
    }
}
