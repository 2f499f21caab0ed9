package br.com.pelbevel.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun ConsistenciaAdminShell(
    vm: ConsistenciaViewModel,
    user: LocalUser,
) {
    // Users without the ADMIN role are sent back out of the admin area.
    if (!hasPermission(user, UserRole.ADMIN)) {
        // Keyed on Unit, so leaving is requested once when this branch enters composition, not on
        // every recomposition; the restricted notice shows until then.
        LaunchedEffect(Unit) { vm.leaveAdminArea() }
        Surface(
            modifier = Modifier.fillMaxSize(),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                AdminPanel(title = "Acesso restrito") {
                    Text("Esta área exige função ADMIN.")
                }
            }
        }
        // Non-admins stop here, so none of the admin state or loads below are ever created for
        // them.
        return
    }

    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var tab by remember { mutableStateOf(AdminTab.OVERVIEW) }
    // Stays null until the first successful load; every screen given it must handle null.
    var snapshot by remember { mutableStateOf<AdminPlatformSnapshot?>(null) }
    var status by remember { mutableStateOf<String?>(null) }
    var days by remember { mutableStateOf(30) }

    // On failure the previous snapshot is kept and only status changes, so screens keep showing
    // older data alongside the error text.
    fun reload() {
        scope.launch {
            status = "Atualizando painel administrativo"
            runCatching {
                ConsistenciaApi.platformOverview(context, days = days)
            }.onSuccess {
                snapshot = it
                status = null
            }.onFailure {
                status = it.safeError("Não foi possível atualizar o painel.")
            }
        }
    }

    // Runs on first composition and again whenever days changes, so picking a new period reloads
    // the snapshot without a separate call.
    LaunchedEffect(days) {
        reload()
    }

    // Runs once per entry into the shell and does not repeat when days changes.
    LaunchedEffect(Unit) {
        vm.refreshAdminApplications()
    }

    Scaffold(
        bottomBar = {
            NavigationBar(containerColor = AdminContainer) {
                AdminTab.entries.forEach { destination ->
                    NavigationBarItem(
                        selected = tab == destination,
                        onClick = { tab = destination },
                        icon = { Text(destination.label.take(1), fontWeight = FontWeight.Bold) },
                        label = { Text(destination.label) },
                    )
                }
            }
        },
    ) { paddingValues ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
        ) {
            when (tab) {
                AdminTab.OVERVIEW -> AdminOverviewScreen(
                    vm = vm,
                    snapshot = snapshot,
                    status = status,
                    days = days,
                    onDaysChanged = { days = it },
                    onRefresh = { reload() },
                    onOpenUsers = { tab = AdminTab.USERS },
                    onOpenTenants = { tab = AdminTab.TENANTS },
                    onOpenOperations = { tab = AdminTab.OPERATIONS },
                    onOpenCoastal = { tab = AdminTab.COASTAL },
                )
                AdminTab.USERS -> AdminUsersScreen(vm)
                AdminTab.TENANTS -> AdminTenantsScreen(vm)
                AdminTab.OPERATIONS -> AdminOperationsScreen(
                    vm = vm,
                    snapshot = snapshot,
                    onOpenUsers = { tab = AdminTab.USERS },
                )
                AdminTab.COASTAL -> AdminCoastalScreen(vm, snapshot)
            }
        }
    }
}

/**
 * Declaration order sets the bottom bar order, and each label's first letter is shown as its icon.
 */
private enum class AdminTab(val label: String) {
    OVERVIEW("Painel"),
    USERS("Usuários"),
    TENANTS("Locais"),
    OPERATIONS("Operação"),
    COASTAL("Costa"),
}

private val AdminInk = Color(0xFF263B46)
private val AdminContainer = Color(0xFFE8EEF1)

private data class AdminQueueHealth(
    val label: String,
    val summary: String,
    val containerColor: Color,
    val contentColor: Color,
    val needsReview: Boolean,
)
