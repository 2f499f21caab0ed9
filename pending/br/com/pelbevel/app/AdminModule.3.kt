package br.com.pelbevel.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

// Admin shell body: a scrollable column with a header surface, the status line,
// the current tab's content and the reload button.
private val AdminInk = Color(0xFF263B46)

@Composable
private fun ConsistenciaAdminShellContent(
    user: LocalUser,
    vm: ConsistenciaViewModel,
    scope: CoroutineScope,
    context: Context,
    tabState: MutableState<AdminTab>,
    statusState: MutableState<String?>,
    snapshotState: MutableState<AdminPlatformSnapshot?>,
    daysState: MutableState<Int>,
    padding: PaddingValues,
) {
    // Padding before verticalScroll keeps the scaffold insets outside the scrolling area, while
    // the 18.dp after it pads the content and scrolls with it.
    Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(22.dp), color = AdminInk) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("CONSISTÊNCIA ADMIN", color = Color.White, fontWeight = FontWeight.Bold)
                Text(tabState.value.label, color = Color.White, style = MaterialTheme.typography.headlineSmall)
                Text("Gestão da plataforma sem acesso a conteúdo clínico.", color = Color.White.copy(alpha = .82f))
            }
        }
        // Rendered only when hasPermission returns true for UserRole.PSYCHOLOGIST.
        if (user.hasPermission(UserRole.PSYCHOLOGIST)) {
            // Keyed on vm so the click lambda keeps its identity across recompositions and is
            // rebuilt only when vm changes.
            val adminAction = remember(vm) { adminButtonAction(vm) }
            Button(onClick = adminAction, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = AdminInk)) { adminActionLabel() }
        }
        statusState.value?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        // No tab content renders while the snapshot is null, but the status line and the reload
        // button still show.
        snapshotState.value?.let { data ->
            when (tabState.value) {
                AdminTab.OVERVIEW -> AdminOverview(data)
                AdminTab.USERS -> {
                    val users = data.users
                    val adminApplications = vm.adminApplications
                    val adminStatus = vm.adminStatus
                    val onRefresh = remember(vm) { adminUsersRefresh(vm) }
                    val onApply = remember(vm) { adminUsersApply(vm) }
                    val onStatus = remember(vm) { adminUsersStatus(vm) }
                    AdminUsers(users, adminApplications, adminStatus, onRefresh, onApply, onStatus)
                }
                // Keyless remember keeps one setter for the composition's lifetime; writing
                // daysState recomposes with the new day count.
                AdminTab.ACTIVITY -> { val activity = data.activity; val days = daysState.value; val onDays = remember { { typed: Int -> daysState.value = typed } }; AdminActivity(activity, days, onDays) }
                // Rebuilt only when scope or context change; the state holders are captured as
                // given on that composition.
                AdminTab.FEEDBACK -> { val feedback = data.feedback; val onStatus = remember(scope, context) { { feedbackId: String, status: String -> onFeedbackStatus(scope, context, statusState, daysState, snapshotState, feedbackId, status) } }; AdminFeedback(feedback, onStatus) }
                AdminTab.SYSTEM -> AdminSystem(data.system)
            }
        }
        // Sits outside the snapshot block, so a reload stays possible when no snapshot has been
        // loaded.
        val onReload = remember(scope, context) { { reloadShell(scope, context, statusState, daysState, snapshotState) } }
        OutlinedButton(onClick = onReload, modifier = Modifier.fillMaxWidth()) { adminReloadLabel() }
    }
}
