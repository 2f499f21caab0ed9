package br.com.pelbevel.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/**
 * The five 0-10 scores (in EvolutionIndicator order: mood, anxiety, energy, tension, clarity), the
 * note and the small action of a check-in; [initial] fills them when editing.
 */
@Composable
internal fun CheckInForm(initial: CheckIn?, submitLabel: String, onSubmit: (List<Int>, String, String) -> Unit) {
    val scores = remember {
        mutableStateListOf(*(initial?.run { arrayOf(mood, anxiety, energy, tension, clarity) } ?: Array(5) { 5 }))
    }
    var note by rememberSaveable { mutableStateOf(initial?.note.orEmpty()) }
    var smallAction by rememberSaveable { mutableStateOf(initial?.smallAction.orEmpty()) }
    EvolutionIndicator.entries.forEachIndexed { index, indicator ->
        Text("${indicator.label}: ${scores[index]}/10")
        Slider(
            value = scores[index].toFloat(),
            onValueChange = { scores[index] = it.roundToInt() },
            modifier = Modifier.semantics { contentDescription = indicator.label },
            valueRange = 0f..10f,
            steps = 9,
        )
    }
    OutlinedTextField(note, { note = it }, Modifier.fillMaxWidth(), label = { Text("Como foi o dia?") }, minLines = 2)
    OutlinedTextField(smallAction, { smallAction = it }, Modifier.fillMaxWidth(), label = { Text("Pequena ação") })
    Button(modifier = Modifier.fillMaxWidth(), onClick = { onSubmit(scores.toList(), note, smallAction) }) { Text(submitLabel) }
}

/** A saved check-in: its date, scores, note, small action and reflection. */
@Composable
internal fun CheckInCard(item: CheckIn, actions: @Composable () -> Unit = {}) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Text(SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("pt", "BR")).format(Date(item.createdAt)), style = MaterialTheme.typography.labelLarge)
            Text(
                EvolutionIndicator.entries.zip(listOf(item.mood, item.anxiety, item.energy, item.tension, item.clarity))
                    .joinToString(" · ") { (indicator, score) -> "${indicator.label} $score" },
            )
            if (item.note.isNotBlank()) Text(item.note)
            if (item.smallAction.isNotBlank()) Text("Pequena ação: ${item.smallAction}")
            if (item.reflection.isNotBlank()) Text(item.reflection, color = MaterialTheme.colorScheme.primary)
            actions()
        }
    }
}

/** The check-in sync status, with a retry button while the last sync failed. */
@Composable
internal fun CheckInSyncStatus(vm: ConsistenciaViewModel, retry: () -> Unit) {
    vm.checkInSyncStatus?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    if (vm.checkInSyncFailed) OutlinedButton(onClick = retry) { Text("Tentar sincronizar novamente") }
}
