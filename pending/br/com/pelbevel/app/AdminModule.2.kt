package br.com.pelbevel.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Fetches a fresh platform snapshot for the selected number of days and reports the outcome in the status cell.
internal fun reload(scope: CoroutineScope, context: Context, status: MutableState<String?>, days: MutableState<Int>, snapshot: MutableState<AdminPlatformSnapshot?>) {
    scope.launch {
        status.value = "Atualizando dados reais da plataforma..."
        // Days is read when the coroutine runs, not when reload is called.
        snapshot.value = AdminPlatformGateway.load(context, days.value)
        // A null result counts as failure; success clears the status to null so no message
        // remains.
        status.value = if (snapshot.value == null) "Não foi possível atualizar o painel." else null
    }
}

internal fun selectTab(tab: MutableState<AdminTab>, destination: AdminTab) {
    tab.value = destination
}
