package br.com.pelbevel.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private val suggestedGoals = listOf(
    "Dormir melhor",
    "Reduzir a ansiedade",
    "Praticar atividade física",
    "Organizar a rotina",
)

/**
 * First steps of a patient: pick suggested goals and a personal one (completeOnboarding), or skip.
 */
@Composable
internal fun OnboardingScreen(vm: ConsistenciaViewModel) {
    var selected by rememberSaveable { mutableStateOf(listOf<String>()) }
    var personalGoal by rememberSaveable { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Boas-vindas!", style = MaterialTheme.typography.headlineSmall)
        Text("Quais metas você quer acompanhar entre as sessões?")
        suggestedGoals.forEach { goal ->
            FilterChip(
                selected = goal in selected,
                onClick = { selected = if (goal in selected) selected - goal else selected + goal },
                label = { Text(goal) },
            )
        }
        OutlinedTextField(personalGoal, { personalGoal = it }, Modifier.fillMaxWidth(), label = { Text("Meta pessoal (opcional)") })
        Button(modifier = Modifier.fillMaxWidth(), onClick = { vm.completeOnboarding(selected, personalGoal) }) { Text("Começar") }
        TextButton(modifier = Modifier.fillMaxWidth(), onClick = vm::skipOnboarding) { Text("Pular por enquanto") }
    }
}
