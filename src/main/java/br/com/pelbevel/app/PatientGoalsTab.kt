/*
 * Lets the patient add goals and mark them done or not done, through the view model's goal list
 * and its addGoal and toggleGoal calls.
 */
package br.com.pelbevel.app

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextDecoration

/**
 * Patient tab Metas: add a goal and mark it done or not done.
 */
@Composable
internal fun PatientGoalsTab(vm: ConsistenciaViewModel, user: LocalUser) {
    // Saveable, so a half-typed title survives configuration changes.
    var title by rememberSaveable { mutableStateOf("") }
    TabColumn(AppTab.GOALS.label) {
        OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), label = { Text("Nova meta") })
        // The title is passed untrimmed and the field is then cleared. A blank or spaces-only
        // title keeps the button disabled.
        Button(modifier = Modifier.fillMaxWidth(), enabled = title.isNotBlank(), onClick = { vm.addGoal(title); title = "" }) {
            Text("Adicionar meta")
        }
        if (vm.goals.isEmpty()) Text("Nenhuma meta ainda.")
        // The whole row is the toggle target, so a tap on the text or on the box flips the goal
        // with that id.
        vm.goals.forEach { goal ->
            Row(
                Modifier.fillMaxWidth().toggleable(goal.completed, role = Role.Checkbox, onValueChange = { vm.toggleGoal(goal.id) }),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Has no handler of its own because the row's toggleable handles the click, so one
                // tap toggles the goal once.
                Checkbox(goal.completed, onCheckedChange = null)
                Text(goal.title, textDecoration = if (goal.completed) TextDecoration.LineThrough else null)
            }
        }
    }
}
